/*
 * Tests ReadingPresenter's text for the device list: summarise turns a Reading's record type,
 * fields and status into a primary value, a secondary line and newline-separated detail lines.
 * Chargers lead with power or current, batteries with state of charge or voltage, and the DC-DC
 * type 0x0F with output voltage. Other types fall back to formatting their non-null fields. The
 * age, signal and staleness helpers work on millisecond timestamps and RSSI in dBm.
 */
package cloud.fenrevex.twelvev.ui

import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.ui.ReadingPresenter.Summary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadingPresenterTest {

    /**
     * Builds a Reading with a fixed MAC, the given record type and fields, and status OK unless
     * given.
     */
    private fun reading(type: Int, vararg fields: Pair<String, Any?>, status: Reading.Status = Reading.Status.OK) =
        Reading("AA:00:00:00:00:01", null, null, 0, type, -60, 0L, 1, mapOf(*fields), status)

    private fun summary(type: Int, vararg fields: Pair<String, Any?>) = ReadingPresenter.summarise(reading(type, *fields))

    @Test
    fun chargersShowPowerOrCurrentWithStateAndErrors() {
        // Yield is shown in kWh, so 120.0 becomes 0.12; NO_ERROR adds no error line.
        assertEquals(Summary("19 W", "13.88 V  ·  1.2 A  ·  Absorption", "Yield today 0.12 kWh"),
            summary(1, "power_w" to 19.0, "voltage" to 13.88, "current" to 1.2, "charge_state" to "ABSORPTION",
                "yield_today" to 120.0, "error" to "NO_ERROR"))
        // With no power or current, the primary is a dash and the error is title-cased.
        assertEquals(Summary("—", "", "Error: Over current"), summary(1, "error" to "OVER_CURRENT"))
        // Type 8 has numbered outputs; each one present gets its own detail line.
        assertEquals(Summary("4.5 A", "14.20 V  ·  Float", "Charger 25 °C\nOutput 2: 13.50 V\nOutput 3: 0.0 A"),
            summary(8, "current" to 4.5, "voltage" to 14.2, "charge_state" to "FLOAT", "temperature" to 25.0,
                "output_voltage2" to 13.5, "output_current3" to 0.0))
        assertEquals(Summary("14.00 V", "10.0 A out", "Input 13.15 V\nOff: Engine shutdown"),
            summary(0x0F, "voltage" to 14.0, "current" to 10.0, "input_voltage" to 13.15, "off_reason" to "ENGINE_SHUTDOWN"))
        // NO_REASON produces no "Off:" line.
        assertEquals("", summary(4, "off_reason" to "NO_REASON").detail)
        // For type 3 the power is shown in VA, and the voltage is labelled as the battery's.
        assertEquals(Summary("300 VA", "12.50 V battery", "Alarm: Low voltage"),
            summary(3, "power_w" to 300.0, "voltage" to 12.5, "alarm" to "LOW_VOLTAGE"))
    }

    @Test
    fun batteriesShowChargeFlowAndTimeToGo() {
        // 2160 minutes is 36 hours, shown as 1.5 days; negative current is labelled discharging.
        assertEquals(Summary("50.0 %", "12.53 V  ·  -1.50 A discharging", "Consumed -50.0 Ah\nTime to go 1.5 days"),
            summary(2, "soc" to 50.0, "voltage" to 12.53, "current" to -1.5, "consumed_ah" to -50.0, "remaining_mins" to 2160L,
                "alarm" to "NO_ALARM"))
        // 0.04 A counts as idle; 125 minutes is shown as 2h 5m.
        assertEquals(Summary("12.22 V", "0.04 A idle", "Time to go 2h 5m"),
            summary(2, "voltage" to 12.22, "current" to 0.04, "remaining_mins" to 125L))
        assertEquals("Time to go 45m", summary(2, "remaining_mins" to 45L).detail)
        // Null cells are skipped; the spread is max − min = 3.34 − 3.31 = 30 mV, and error flags
        // 31 print as 0x1f.
        assertEquals(Summary("13.30 V", "25 °C  ·  Balancing", "Cells 3.31 / 3.34\nSpread 30 mV\nError flags 0x1f"),
            summary(5, "voltage" to 13.3, "temperature" to 25.0, "balancer_status" to "BALANCING",
                "cell_voltages" to listOf(3.31, null, 3.34), "error_flags" to 31L))
        // With only one real cell, no spread line is shown.
        assertEquals("Cells 3.31", summary(5, "cell_voltages" to listOf(3.31, null)).detail)
    }

    @Test
    fun otherRecordsAndStatusesFallBackToTheirFields() {
        // Unknown types list their non-null fields as "Label: value" lines, with the key turned
        // into words.
        assertEquals(Summary("12.00 V", "", "Load current: 2.5"), summary(0x0D, "voltage" to 12.0, "load_current" to 2.5, "x" to null))
        assertEquals("Record type 0x09 not decoded yet",
            ReadingPresenter.summarise(reading(9, status = Reading.Status.UNSUPPORTED)).secondary)
        assertEquals("Advertisement key needed", ReadingPresenter.summarise(reading(2, status = Reading.Status.NEEDS_KEY)).secondary)
    }

    @Test
    fun ageSignalAndStaleness() {
        assertEquals(listOf("just now", "59s ago", "1m ago", "2h ago", "3d ago", "just now"),
            listOf(4, 59, 119, 7_200, 259_200, -10).map { ReadingPresenter.age(0, it * 1_000L) })
        assertEquals(listOf("strong", "ok", "ok", "weak", "weak", "very weak"),
            listOf(-60, -61, -75, -76, -88, -89).map { ReadingPresenter.signalWord(it) })
        // Staleness uses the absolute gap, so either order over 60,000 ms is stale, and exactly
        // 60,000 is not.
        assertTrue(ReadingPresenter.isStale(0, 60_001))
        assertTrue(ReadingPresenter.isStale(60_001, 0))
        assertFalse(ReadingPresenter.isStale(0, 60_000))
    }
}
