/*
 * Unit tests for VictronDecoder, VictronRecords, BitReader and VictronEnums, with no Android
 * context needed. decode reads a little-endian header and compares the key before decrypting. It
 * returns one Result subtype for each case: success, key mismatch, truncation, missing key,
 * unsupported record or not an instant readout. The record tests build payloads with bits(), so
 * each field value and width in a test matches the layout VictronRecords.parse reads. All-ones
 * fields decode to null, and signed fields use two's complement.
 */
package cloud.fenrevex.twelvev.ble

import cloud.fenrevex.twelvev.ble.VictronDecoder.Result
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DecoderTest {

    /**
     * Turns two hex characters into one byte; an odd trailing character is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private val shunt = "100289a302b040af925d09a4d89aa0128bdef48c6298a9"
    private val shuntKey = VictronDecoder.parseKey("aff4d0995b7d1e176c0c33ecb9e70dcd")!!

    /** Packs (value, width) fields LSB-first, as the records are laid out. */
    private fun bits(vararg fields: Pair<Long, Int>): ByteArray {
        // Rounds the total width up to whole bytes: fields of 3 and 1 bits need (4 + 7) / 8 = 1
        // byte.
        val out = ByteArray((fields.sumOf { it.second } + 7) / 8)
        var pos = 0
        // Bit i of each value goes to the next free bit position, low bit first; for example
        // (0b101, 3) then (1, 1) sets bits 0, 2 and 3, which gives the byte 0x0D.
        for ((value, width) in fields) repeat(width) { i ->
            if ((value ushr i) and 1L == 1L) out[pos / 8] = (out[pos / 8].toInt() or (1 shl (pos % 8))).toByte()
            pos++
        }
        return out
    }

    @Test
    fun headerIsReadLittleEndianAndTheKeyIsCheckedBeforeDecryption() {
        val ok = VictronDecoder.decode(hex(shunt), shuntKey) as Result.Success
        assertEquals(VictronDecoder.Header(0xA389, "SmartShunt 500A/50mV", 2, 0x40B0, 0xAF), ok.header)

        // A 16-byte key that differs from the expected one is rejected before any decryption.
        assertTrue(VictronDecoder.decode(hex(shunt), VictronDecoder.parseKey("ff" + "00".repeat(15))) is Result.KeyMismatch)
        assertTrue(VictronDecoder.decode(hex(shunt), ByteArray(0)) is Result.KeyMismatch)
        // A key of the wrong length gets as far as decryption only when its first byte matches.
        assertTrue(VictronDecoder.decode(hex(shunt), byteArrayOf(0x7F, 1)) is Result.KeyMismatch)
        val failed = VictronDecoder.decode(hex(shunt), byteArrayOf(0xAF.toByte(), 1)) as Result.NotInstantReadout
        assertTrue(failed.reason.startsWith("decryption failed"))
    }

    @Test
    fun resultsForWhatCannotBeDecoded() {
        assertTrue(VictronDecoder.decode(hex("1002"), null) is Result.NotInstantReadout)
        // Changing the first byte makes the frame something other than an instant readout, even
        // with the right key.
        assertTrue(VictronDecoder.decode(hex("11" + shunt.substring(2)), shuntKey) is Result.NotInstantReadout)
        // 16 hex characters are the 8-byte header alone: the record gets 0 of its 15 bytes, and
        // truncation is reported even without a key.
        assertEquals(Result.Truncated(VictronDecoder.decode(hex(shunt), shuntKey).let { (it as Result.Success).header }, 0, 15),
            VictronDecoder.decode(hex(shunt.substring(0, 16)), null))
        // NeedsKey keeps the frame as lowercase hex, identical to the input.
        assertEquals(shunt, (VictronDecoder.decode(hex(shunt), null) as Result.NeedsKey).rawHex)
        val other = "100289a309" + shunt.substring(10)
        // With one header byte changed to 09, a valid key yields Unsupported, while no key still
        // yields NeedsKey first.
        assertEquals(other, (VictronDecoder.decode(hex(other), shuntKey) as Result.Unsupported).rawHex)
        assertTrue(VictronDecoder.decode(hex(other), null) is Result.NeedsKey)
        val solar = "100242a0016207adceb37b605d7e0ee21b24df5c".substring(0, 16 + 22)
        val cut = VictronDecoder.decode(hex(solar), VictronDecoder.parseKey("adeccb947395801a4dd45a2eaa44bf17")) as Result.Truncated
        // 38 hex characters are 19 bytes, which leaves 11 after the 8-byte header where the record
        // needs 12.
        assertEquals(11 to 12, cut.got to cut.need)
    }

    @Test
    fun keysParseFromHexWithSeparators() {
        // Colons, spaces, surrounding blanks and mixed case are all accepted.
        assertArrayEquals(shuntKey, VictronDecoder.parseKey(" AF:F4:D0:99:5B:7D:1E:17 6c0c33ecb9e70dcd "))
        // 31 hex digits are one short of 16 bytes, so null; a non-hex digit also gives null.
        assertNull(VictronDecoder.parseKey("aff4d0995b7d1e176c0c33ecb9e70dc"))
        assertNull(VictronDecoder.parseKey("zff4d0995b7d1e176c0c33ecb9e70dcd"))
    }

    @Test
    fun solarChargerSentinelsAndSignedCurrent() {
        // Charge state 4 is ABSORPTION; error 0xFF, voltage 0x7FFF and the all-ones yield, power
        // and 9-bit load fields are sentinels that map to null; current 0xFFF4 is -12 signed,
        // times 0.1 gives -1.2.
        val f = VictronRecords.parse(1, 0xA042, bits(4L to 8, 0xFFL to 8, 0x7FFFL to 16, 0xFFF4L to 16,
            0xFFFFL to 16, 0xFFFFL to 16, 0x1FFL to 9))
        assertEquals(mapOf("charge_state" to "ABSORPTION", "error" to null, "voltage" to null, "current" to -1.2,
            "yield_today" to null, "power_w" to null, "external_device_load" to null), f)
        // The yield field is in steps of 10: raw 12 gives 120.0.
        assertEquals(120.0, VictronRecords.parse(1, 0, bits(0L to 8, 0L to 8, 0L to 16, 0L to 16, 12L to 16, 0L to 16, 0L to 9))["yield_today"])
    }

    @Test
    fun batteryMonitorAuxModesSignsAndSentinels() {
        // Field order is remaining minutes, voltage, alarm, aux value, 2-bit aux mode, 22-bit
        // current, 20-bit consumed Ah and 10-bit SoC; (1 shl 22) - 1500 is -1500 in 22-bit two's
        // complement, so current is -1.5 A.
        fun monitor(aux: Long, mode: Long, model: Int = 0xA389) = VictronRecords.parse(2, model, bits(
            0xFFFFL to 16, 1253L to 16, 0L to 16, aux to 16, mode to 2, (1L shl 22) - 1500 to 22, 0xFFFFFL to 20, 0x3FFL to 10))
        val starter = monitor(0xFFFF, 0)
        // In mode 0 the aux value is a signed starter voltage: 0xFFFF is -1 × 0.01.
        assertEquals(-0.01, starter["starter_voltage"])
        assertEquals(-1.5, starter["current"])
        assertEquals(12.53, starter["voltage"])
        assertEquals("NO_ALARM", starter["alarm"])
        assertNull(starter["remaining_mins"])
        assertNull(starter["consumed_ah"])
        assertNull(starter["soc"])
        // In mode 1 the same raw 0xFFFF is read unsigned as the midpoint: 65535 × 0.01 = 655.35.
        assertEquals(655.35, monitor(0xFFFF, 1)["midpoint_voltage"])
        // Mode 2 reads kelvin in hundredths: 298.15 K − 273.15 gives 25.0 °C.
        assertEquals(25.0, monitor(29815, 2)["temperature"])
        assertEquals(setOf("remaining_mins", "voltage", "alarm", "aux_mode", "current", "consumed_ah", "soc"), monitor(0, 3).keys)
        // For model 0xA3A4 only voltage and the two temperatures are kept.
        assertEquals(mapOf("voltage" to 12.53, "temperature" to 25.0, "temperature_kelvin" to 298.15), monitor(29815, 2, 0xA3A4))
        // Consumed Ah is reported negative: raw 125 gives -12.5.
        assertEquals(-12.5, VictronRecords.parse(2, 0, bits(0L to 16, 0L to 16, 0L to 16, 0L to 16, 3L to 2, 0L to 22, 125L to 20, 0L to 10))["consumed_ah"])
    }

    @Test
    fun smartLithiumCellsAndOffsetTemperature() {
        val cells = listOf(0L, 100L, 126L, 127L, 1L, 50L, 50L, 50L)
        val f = VictronRecords.parse(5, 0, bits(0L to 32, 0L to 16, *cells.map { it to 7 }.toTypedArray(),
            1330L to 12, 0xFL to 4, 0L to 7))
        // Cell raw values map to 2.60 + raw × 0.01, so 100 → 3.6 and 1 → 2.61; 0, 126 and 127 map
        // to null.
        assertEquals(listOf(null, 3.6, null, null, 2.61, 3.1, 3.1, 3.1), f["cell_voltages"])
        assertEquals(13.3, f["voltage"])
        assertNull(f["balancer_status"])
        // Temperature is offset by -40, so raw 0 gives -40.0; balancer 0xF maps to null.
        assertEquals(-40.0, f["temperature"])
    }

    @Test
    fun inverterAndConverterEnums() {
        val inverter = VictronRecords.parse(3, 0, bits(9L to 8, 0L to 16, 1250L to 16, 300L to 16, 23000L to 15, 13L to 11))
        assertEquals("INVERTING", inverter["charge_state"])
        assertNull(inverter["alarm"])
        assertEquals(300.0, inverter["power_w"])
        // The 11-bit AC current is in tenths: 13 gives 1.3.
        assertEquals(1.3, inverter["ac_current"])
        val dcdc = VictronRecords.parse(4, 0, bits(0xFFL to 8, 0L to 8, 1315L to 16, 1400L to 16, 0x80L to 32))
        assertNull(dcdc["charge_state"])
        assertEquals("NO_ERROR", dcdc["error"])
        assertEquals("ENGINE_SHUTDOWN", dcdc["off_reason"])
        // Record type 9 has no parser, so parse throws.
        assertThrows(IllegalArgumentException::class.java) { VictronRecords.parse(9, 0, ByteArray(20)) }
    }

    @Test
    fun bitReaderCrossesBytesAndStopsAtTheEnd() {
        val r = BitReader(byteArrayOf(0xAB.toByte(), 0xCD.toByte()))
        // Reading is LSB-first: the low nibble of 0xAB comes out first.
        assertEquals(0xBL, r.readUnsigned(4))
        // The next 8 bits are 0xAB's high nibble (A) followed by 0xCD's low nibble (D), which
        // gives 0xDA.
        assertEquals(0xDAL, r.readUnsigned(8))
        // The last nibble 0xC is 1100 in binary; read signed in 4 bits, that is -4.
        assertEquals(-4L, r.readSigned(4))
        assertEquals(0, r.remainingBits)
        assertThrows(IllegalStateException::class.java) { r.readBit() }
    }

    @Test
    fun enumsNameUnknownValues() {
        assertEquals("UNKNOWN_8", VictronEnums.operationMode(8))
        // Unknown codes are named in decimal, so 0x99 becomes UNKNOWN_153, while balancerStatus(0)
        // gets no number.
        assertEquals("UNKNOWN_153", VictronEnums.chargerError(0x99))
        assertEquals("UNKNOWN_3", VictronEnums.alarmReason(3))
        assertEquals("UNKNOWN", VictronEnums.balancerStatus(0))
        assertNull(VictronEnums.offReason(null))
    }
}
