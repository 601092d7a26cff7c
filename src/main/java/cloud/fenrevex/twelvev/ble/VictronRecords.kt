/*
 * Decodes an already-decrypted Victron advertisement payload into a map from field name to value.
 * parse picks a layout by record type, and for battery monitor records also by model id, then
 * wraps the bytes in a BitReader. Each layout reads its fixed-width fields strictly in order and
 * then converts each one with a helper. The helpers turn a sentinel into null, divide by a scale,
 * subtract an offset or look up enum text. The object keeps no state between calls, and callers
 * should check isSupported and requiredBytes first, because parse throws for types it cannot
 * decode.
 */
package cloud.fenrevex.twelvev.ble

/**
 * Dispatch over the Victron record types this hub decodes.
 *
 * Pure computation over an already-decrypted payload.
 */
object VictronRecords {
    // Known record types. Only the ones listed in REQUIRED_BYTES are decoded.
    const val SOLAR_CHARGER = 0x01
    const val BATTERY_MONITOR = 0x02
    const val INVERTER = 0x03
    const val DCDC_CONVERTER = 0x04
    const val SMART_LITHIUM = 0x05
    const val INVERTER_RS = 0x06
    const val AC_CHARGER = 0x08
    const val SMART_BATTERY_PROTECT = 0x09
    const val LYNX_SMART_BMS = 0x0A
    const val MULTI_RS = 0x0B
    const val VE_BUS = 0x0C
    const val DC_ENERGY_METER = 0x0D
    const val ORION_XS = 0x0F

    // Smart Battery Sense: reports only voltage and temperature.
    private val BATTERY_SENSE_MODELS = setOf(0xA3A4, 0xA3A5)

    /**
     * The keys are exactly the types parse handles, so a new layout needs an entry here as well.
     * Each value is the layout's bit total rounded up to whole bytes; for example, the solar
     * charger reads 89 bits, which gives 12 bytes. Types such as INVERTER_RS have a constant but
     * no entry, so isSupported is false for them.
     */
    private val REQUIRED_BYTES: Map<Int, Int> = mapOf(
        SOLAR_CHARGER to 12,
        BATTERY_MONITOR to 15,
        INVERTER to 11,
        DCDC_CONVERTER to 10,
        SMART_LITHIUM to 16,
        AC_CHARGER to 13,
        ORION_XS to 14,
    )

    fun isSupported(recordType: Int): Boolean = recordType in REQUIRED_BYTES

    /** Minimum decrypted payload length for [recordType], or 0 when unsupported. */
    fun requiredBytes(recordType: Int): Int = REQUIRED_BYTES[recordType] ?: 0

    /**
     * Decrypts are the caller's job; this decodes a decrypted payload. Throws
     * for an unsupported [recordType]. The payload must be at least
     * [requiredBytes] long.
     */
    fun parse(recordType: Int, modelId: Int, decrypted: ByteArray): Map<String, Any?> {
        // The reader is consumed sequentially, so a layout that skips or reorders a read shifts
        // every field after it.
        val r = BitReader(decrypted)
        return when (recordType) {
            SOLAR_CHARGER -> solarCharger(r)
            // Models in BATTERY_SENSE_MODELS are read with the full battery monitor layout, but
            // only three of its keys are returned.
            BATTERY_MONITOR -> if (modelId in BATTERY_SENSE_MODELS) batterySense(r) else batteryMonitor(r)
            INVERTER -> inverter(r)
            DCDC_CONVERTER -> dcDcConverter(r)
            SMART_LITHIUM -> smartLithium(r)
            AC_CHARGER -> acCharger(r)
            ORION_XS -> orionXs(r)
            else -> throw IllegalArgumentException("unsupported record type $recordType")
        }
    }

    // ---- record layouts -------------------------------------------------
    // Each layout is a sequence of packed bit fields read in order.

    private fun solarCharger(r: BitReader): Map<String, Any?> {
        // These widths add up to 8+8+16+16+16+16+9 = 89 bits.
        val chargeState = r.readUnsigned(8)
        val chargerError = r.readUnsigned(8)
        val batteryVoltage = r.readSigned(16)
        val batteryChargingCurrent = r.readSigned(16)
        val yieldToday = r.readUnsigned(16)
        val solarPower = r.readUnsigned(16)
        val externalDeviceLoad = r.readUnsigned(9)
        return buildMap {
            put("charge_state", enumOrNull(chargeState, 0xFF) { VictronEnums.operationMode(it) })
            put("error", enumOrNull(chargerError, 0xFF) { VictronEnums.chargerError(it) })
            put("voltage", scaled(batteryVoltage, 0x7FFF, 100.0))
            put("current", scaled(batteryChargingCurrent, 0x7FFF, 10.0))
            // Yield is multiplied rather than divided, so a raw 42 becomes 420.0, and 0xFFFF
            // becomes null.
            put("yield_today", if (yieldToday == 0xFFFFL) null else (yieldToday * 10).toDouble())
            put("power_w", if (solarPower == 0xFFFFL) null else solarPower.toDouble())
            // The 9-bit field's sentinel 0x1FF has all nine bits set, so a raw 37 gives 3.7.
            put("external_device_load", scaled(externalDeviceLoad, 0x1FF, 10.0))
        }
    }

    private fun batteryMonitor(r: BitReader): Map<String, Any?> {
        // The bits total 16×4+2+22+20+10 = 118, which is 15 bytes once rounded up.
        val remainingMins = r.readUnsigned(16)
        val voltage = r.readSigned(16)
        val alarm = r.readUnsigned(16)
        val aux = r.readUnsigned(16)
        val auxMode = r.readUnsigned(2)
        val current = r.readSigned(22)
        val consumedAh = r.readUnsigned(20)
        val soc = r.readUnsigned(10)
        return buildMap {
            // This value stays a Long, while most other fields become Double.
            put("remaining_mins", if (remainingMins == 0xFFFFL) null else remainingMins)
            put("voltage", scaled(voltage, 0x7FFF, 100.0))
            // The alarm is passed to alarmReason even when it is zero; the inverter layout maps
            // zero to null instead.
            put("alarm", VictronEnums.alarmReason(alarm))
            put("aux_mode", VictronEnums.auxMode(auxMode))
            // The sentinel is all 22 bits set, which the signed read gives as -1.
            put("current", scaled(current, BitReader.toSigned(0x3FFFFF, 22), 1000.0))
            // The value is negated, so a raw 125 gives -12.5, and the 20-bit sentinel 0xFFFFF
            // gives null.
            put("consumed_ah", if (consumedAh != 0xFFFFFL) -consumedAh / 10.0 else null)
            // The 10-bit state of charge is in tenths, so a raw 875 gives 87.5.
            put("soc", scaled(soc, 0x3FF, 10.0))
            // The aux sensor mode decides what the 16-bit aux value means. Mode 2
            // is a battery temperature in kelvin; mode 0/1 are aux voltages.
            putAll(auxFields(aux, auxMode))
        }
    }

    /**
     * auxMode comes from 2 bits, so the only values are 0 to 3. Mode 3 adds no keys. Mode 0 treats
     * aux as signed, so 0xFFF6 gives -10, which becomes -0.1. Mode 1 keeps aux unsigned.
     */
    private fun auxFields(aux: Long, auxMode: Long): Map<String, Any?> = when (auxMode.toInt()) {
        0 -> mapOf("starter_voltage" to BitReader.toSigned(aux, 16) / 100.0)
        1 -> mapOf("midpoint_voltage" to aux / 100.0)
        2 -> {
            val kelvin = aux / 100.0
            // A raw 29815 gives 298.15 K. After rounding to two places this becomes 25.0 °C, which
            // removes floating-point residue left by the subtraction.
            mapOf("temperature" to round2(kelvin - 273.15), "temperature_kelvin" to kelvin)
        }
        else -> emptyMap()
    }

    /**
     * The temperature keys exist in the full map only when the aux mode is 2. In other modes, this
     * map still contains those keys, but with null values.
     */
    private fun batterySense(r: BitReader): Map<String, Any?> {
        val full = batteryMonitor(r)
        return buildMap {
            put("voltage", full["voltage"])
            put("temperature", full["temperature"])
            put("temperature_kelvin", full["temperature_kelvin"])
        }
    }

    private fun inverter(r: BitReader): Map<String, Any?> {
        val deviceState = r.readUnsigned(8)
        val alarm = r.readUnsigned(16)
        val batteryVoltage = r.readSigned(16)
        val acApparentPower = r.readUnsigned(16)
        val acVoltage = r.readUnsigned(15)
        val acCurrent = r.readUnsigned(11)
        return buildMap {
            put("charge_state", enumOrNull(deviceState, 0xFF) { VictronEnums.operationMode(it) })
            // An alarm value of zero gives null rather than an enum lookup.
            put("alarm", if (alarm > 0) VictronEnums.alarmReason(alarm) else null)
            put("voltage", scaled(batteryVoltage, 0x7FFF, 100.0))
            put("power_w", if (acApparentPower == 0xFFFFL) null else acApparentPower.toDouble())
            // The 15-bit field's sentinel 0x7FFF has all of its bits set.
            put("ac_voltage", scaled(acVoltage, 0x7FFF, 100.0))
            put("ac_current", scaled(acCurrent, 0x7FF, 10.0))
        }
    }

    private fun dcDcConverter(r: BitReader): Map<String, Any?> {
        val deviceState = r.readUnsigned(8)
        val chargerError = r.readUnsigned(8)
        val inputVoltage = r.readUnsigned(16)
        val outputVoltage = r.readSigned(16)
        val offReason = r.readUnsigned(32)
        return buildMap {
            put("charge_state", enumOrNull(deviceState, 0xFF) { VictronEnums.operationMode(it) })
            put("error", enumOrNull(chargerError, 0xFF) { VictronEnums.chargerError(it) })
            // The input voltage is read unsigned, so its sentinel is 0xFFFF. The output voltage is
            // read signed, and its sentinel is 0x7FFF.
            put("input_voltage", scaled(inputVoltage, 0xFFFF, 100.0))
            put("voltage", scaled(outputVoltage, 0x7FFF, 100.0))
            put("off_reason", VictronEnums.offReason(offReason))
        }
    }

    private fun smartLithium(r: BitReader): Map<String, Any?> {
        val bmsFlags = r.readUnsigned(32)
        val errorFlags = r.readUnsigned(16)
        // List evaluates the lambda in index order, so the eight 7-bit cells are read one after
        // another, using 56 bits in all.
        val cells = List(8) { r.readUnsigned(7) }
        val batteryVoltage = r.readUnsigned(12)
        val balancerStatus = r.readUnsigned(4)
        val batteryTemperature = r.readUnsigned(7)
        return buildMap {
            // Both flag fields are returned as raw Long bitmasks, with no decoding.
            put("bms_flags", bmsFlags)
            put("error_flags", errorFlags)
            put("cell_voltages", cells.map { cellVoltage(it) })
            put("voltage", scaled(batteryVoltage, 0xFFF, 100.0))
            put("balancer_status", enumOrNull(balancerStatus, 0xF) { VictronEnums.balancerStatus(it) })
            // The temperature is stored with a +40 offset, so a raw 65 gives 25.0, and 0x7F gives
            // null.
            put("temperature", offset(batteryTemperature, 0x7F, 40))
        }
    }

    /**
     * A cell is stored as hundredths above 2.60 V, so a raw 100 gives 3.6. The raw values 0, 126
     * and 127 give null.
     */
    private fun cellVoltage(raw: Long): Double? =
        if (raw == 0L || raw == 126L || raw == 127L) null else round2((260 + raw) / 100.0)

    private fun acCharger(r: BitReader): Map<String, Any?> {
        val chargeState = r.readUnsigned(8)
        val chargerError = r.readUnsigned(8)
        val outputVoltage1 = r.readUnsigned(13)
        val outputCurrent1 = r.readUnsigned(11)
        val outputVoltage2 = r.readUnsigned(13)
        val outputCurrent2 = r.readUnsigned(11)
        val outputVoltage3 = r.readUnsigned(13)
        val outputCurrent3 = r.readUnsigned(11)
        val temperature = r.readUnsigned(7)
        val acCurrent = r.readUnsigned(9)
        return buildMap {
            put("charge_state", enumOrNull(chargeState, 0xFF) { VictronEnums.operationMode(it) })
            put("error", enumOrNull(chargerError, 0xFF) { VictronEnums.chargerError(it) })
            // The first output uses the generic voltage and current keys, and only outputs 2 and 3
            // get numbered names.
            put("voltage", scaled(outputVoltage1, 0x1FFF, 100.0))
            put("current", scaled(outputCurrent1, 0x7FF, 10.0))
            put("output_voltage2", scaled(outputVoltage2, 0x1FFF, 100.0))
            put("output_current2", scaled(outputCurrent2, 0x7FF, 10.0))
            put("output_voltage3", scaled(outputVoltage3, 0x1FFF, 100.0))
            put("output_current3", scaled(outputCurrent3, 0x7FF, 10.0))
            put("temperature", offset(temperature, 0x7F, 40))
            put("ac_current", scaled(acCurrent, 0x1FF, 10.0))
        }
    }

    /**
     * The bits total 8+8+16×4+32 = 112, which is exactly 14 bytes.
     */
    private fun orionXs(r: BitReader): Map<String, Any?> {
        val deviceState = r.readUnsigned(8)
        val chargerError = r.readUnsigned(8)
        val outputVoltage = r.readUnsigned(16)
        val outputCurrent = r.readUnsigned(16)
        val inputVoltage = r.readUnsigned(16)
        val inputCurrent = r.readUnsigned(16)
        val offReason = r.readUnsigned(32)
        return buildMap {
            put("charge_state", enumOrNull(deviceState, 0xFF) { VictronEnums.operationMode(it) })
            put("error", enumOrNull(chargerError, 0xFF) { VictronEnums.chargerError(it) })
            put("voltage", scaled(outputVoltage, 0xFFFF, 100.0))
            // Both currents are in tenths, so a raw 125 gives 12.5, and 0xFFFF gives null.
            put("current", scaled(outputCurrent, 0xFFFF, 10.0))
            put("input_voltage", scaled(inputVoltage, 0xFFFF, 100.0))
            put("input_current", scaled(inputCurrent, 0xFFFF, 10.0))
            put("off_reason", VictronEnums.offReason(offReason))
        }
    }

    // ---- helpers --------------------------------------------------------

    /** A scaled value, or null when [raw] is the "not available" sentinel. */
    private fun scaled(raw: Long, sentinel: Long, divisor: Double): Double? =
        if (raw == sentinel) null else raw / divisor

    /** An offset-restored value (e.g. Celsius), or null at the sentinel. */
    private fun offset(raw: Long, sentinel: Long, subtract: Int): Double? =
        if (raw == sentinel) null else (raw - subtract).toDouble()

    /** An enum value, or null at the "not available" sentinel. */
    private inline fun enumOrNull(raw: Long, sentinel: Long, map: (Long) -> String?): String? =
        if (raw == sentinel) null else map(raw)

    /**
     * Math.round returns a Long that is rounded half up, so 24.9999 becomes 2500, which gives
     * 25.0.
     */
    private fun round2(v: Double): Double = Math.round(v * 100) / 100.0
}
