/*
 * Turns a decoded Reading into a Summary of three display strings: a primary value, a secondary
 * status line and a newline-separated detail block. summarise picks a layout by recordType and
 * falls back to generic for any other type. Each layout reads optional fields through number and
 * text, and passes possibly-null parts to joinInline or joinDetails, which drop null and blank
 * parts, so missing fields simply disappear. num formats with Locale.US so decimals always use a
 * dot. age, signalWord and isStale are standalone helpers that work on timestamps in milliseconds
 * and on RSSI.
 */
package cloud.fenrevex.twelvev.ui

import cloud.fenrevex.twelvev.ble.VictronRecords
import cloud.fenrevex.twelvev.data.Reading
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Turns a decoded [Reading] into something a screen can show: a big number, a one-line status,
 * and a detail block — each with graceful degradation (fields the firmware omitted are skipped).
 */
object ReadingPresenter {

    /**
     * primary falls back to an em dash when its key field is missing; secondary and detail can be
     * empty strings when every part is null or blank.
     */
    data class Summary(val primary: String, val secondary: String, val detail: String)

    /**
     * The else branch catches any unlisted or unknown recordType, so every Reading yields a
     * Summary.
     */
    fun summarise(reading: Reading): Summary = when (reading.recordType) {
        VictronRecords.SOLAR_CHARGER -> solarCharger(reading)
        VictronRecords.BATTERY_MONITOR -> batteryMonitor(reading)
        VictronRecords.INVERTER -> inverter(reading)
        /**
         * The DC–DC converter and the Orion XS share the DC–DC layout.
         */
        VictronRecords.DCDC_CONVERTER, VictronRecords.ORION_XS -> dcConverter(reading)
        VictronRecords.SMART_LITHIUM -> smartLithium(reading)
        VictronRecords.AC_CHARGER -> acCharger(reading)
        else -> generic(reading)
    }

    // --- AC charger --------------------------------------------------------------------------
    private fun acCharger(r: Reading): Summary {
        val t = r.number("temperature")
        val a = r.number("ac_current")
        val state = r.text("charge_state")
        val primary = r.number("current")?.let { "${num(it, 1)} A" } ?: "—"
        val secondary = joinInline(r.number("voltage")?.let { "${num(it, 2)} V" }, state?.let(::pretty))
        val detail = joinDetails(
            t?.let { "Charger ${num(it, 0)} °C" },
            a?.let { "AC input ${num(it, 1)} A" },
            outputLine(2, r.number("output_voltage2"), r.number("output_current2")),
            outputLine(3, r.number("output_voltage3"), r.number("output_current3")),
            errorLine(r),
        )
        return Summary(primary, secondary, detail)
    }

    /**
     * Returns null only when both values are absent, so joinDetails drops the line; otherwise it
     * shows whichever are present, e.g. idx 2, v = 13.456, i = null gives "Output 2: 13.46 V".
     */
    private fun outputLine(idx: Int, v: Double?, i: Double?): String? {
        if (v == null && i == null) return null
        val parts = listOfNotNull(v?.let { "${num(it, 2)} V" }, i?.let { "${num(it, 1)} A" })
        return "Output $idx: ${parts.joinToString("  ")}"
    }

    // --- DC–DC converter ---------------------------------------------------------------------
    private fun dcConverter(r: Reading): Summary {
        val out = r.number("voltage")
        val outA = r.number("current")
        val inV = r.number("input_voltage")
        val inA = r.number("input_current")
        val state = r.text("charge_state")
        val primary = out?.let { "${num(it, 2)} V" } ?: "—"
        val secondary = joinInline(outA?.let { "${num(it, 1)} A out" }, state?.let(::pretty))
        // An off_reason of "NO_REASON" is suppressed in the same way that errorLine hides
        // "NO_ERROR".
        val detail = joinDetails(
            inV?.let { "Input ${num(it, 2)} V" },
            inA?.let { "Input ${num(it, 1)} A" },
            r.text("off_reason")?.takeIf { it != "NO_REASON" }?.let { "Off: ${pretty(it)}" },
            errorLine(r),
        )
        return Summary(primary, secondary, detail)
    }

    // --- Smart Lithium -----------------------------------------------------------------------
    private fun smartLithium(r: Reading): Summary {
        val total = r.number("voltage")
        val t = r.number("temperature")
        val bal = r.text("balancer_status")

        @Suppress("UNCHECKED_CAST")
        val cells = (r.fields["cell_voltages"] as? List<Double>)?.filterNotNull() ?: emptyList()
        val primary = total?.let { "${num(it, 2)} V" } ?: "—"
        val secondary = joinInline(t?.let { "${num(it, 0)} °C" }, bal?.let(::pretty))
        // A spread needs at least two cells; e.g. 3.31 and 3.34 give about 0.03 × 1000, which
        // rounds to 30 mV.
        val spread = if (cells.size > 1) {
            val d = (cells.max() - cells.min()) * 1000
            "Spread ${d.roundToInt()} mV"
        } else {
            null
        }
        // error_flags is shown only when it is a nonzero Long, printed in hex, e.g. 18 becomes
        // "Error flags 0x12".
        val detail = joinDetails(
            if (cells.isNotEmpty()) "Cells ${cells.joinToString(" / ") { num(it, 2) }}" else null,
            spread,
            (r.fields["error_flags"] as? Long)?.takeIf { it != 0L }?.let { "Error flags 0x${it.toString(16)}" },
        )
        return Summary(primary, secondary, detail)
    }

    // --- Inverter ----------------------------------------------------------------------------
    private fun inverter(r: Reading): Summary {
        val power = r.number("power_w")
        val state = r.text("charge_state")
        // The inverter layout labels power_w as VA, while the solar layout labels the same key as
        // W.
        val primary = power?.let { "${num(it, 0)} VA" } ?: "—"
        val secondary = joinInline(r.number("voltage")?.let { "${num(it, 2)} V battery" }, state?.let(::pretty))
        val detail = joinDetails(
            r.number("ac_voltage")?.let { "AC out ${num(it, 1)} V" },
            r.number("ac_current")?.let { "AC out ${num(it, 1)} A" },
            r.text("alarm")?.takeIf { it != "NO_ALARM" }?.let { "Alarm: ${pretty(it)}" },
        )
        return Summary(primary, secondary, detail)
    }

    private fun solarCharger(r: Reading): Summary {
        val power = r.number("power_w")
        val v = r.number("voltage")
        val a = r.number("current")
        val state = r.text("charge_state")
        val primary = power?.let { "${num(it, 0)} W" } ?: "—"
        val secondary = joinInline(
            v?.let { "${num(it, 2)} V" },
            a?.let { "${num(it, 1)} A" },
            state?.let(::pretty),
        )
        // yield_today is divided by 1000 before the kWh label, so 2350 shows as "2.35 kWh".
        val detail = joinDetails(
            r.number("yield_today")?.let { "Yield today ${num(it / 1000.0, 2)} kWh" },
            r.number("external_device_load")?.let { "Load output ${num(it, 1)} A" },
            errorLine(r),
        )
        return Summary(primary, secondary, detail)
    }

    // --- Battery monitor ---------------------------------------------------------------------
    private fun batteryMonitor(r: Reading): Summary {
        val soc = r.number("soc")
        val v = r.number("voltage")
        val a = r.number("current")

        // SoC wins the primary slot and voltage is used only when SoC is missing.
        val primary = when {
            soc != null -> "${num(soc, 1)} %"
            v != null -> "${num(v, 2)} V"
            else -> "—"
        }

        // Current and direction in one line.
        val secondary = buildString {
            // Voltage goes here only when SoC took the primary slot, so it is never shown twice.
            if (soc != null && v != null) append("${num(v, 2)} V")
            if (a != null) {
                if (isNotEmpty()) append("  ·  ")
                append("${num(a, 2)} A ${flowWord(a)}")
            }
            // With neither voltage nor current, statusLine is used instead, and it may itself
            // return an empty string.
            if (isEmpty()) append(statusLine(r))
        }

        val detail = joinDetails(
            r.number("consumed_ah")?.let { "Consumed ${num(it, 1)} Ah" },
            r.number("temperature")?.let { "Battery ${num(it, 1)} °C" },
            (r.fields["remaining_mins"] as? Long)?.let { "Time to go ${hours(it)}" },
            r.number("starter_voltage")?.let { "Starter ${num(it, 2)} V" },
            r.number("midpoint_voltage")?.let { "Midpoint ${num(it, 2)} V" },
            r.text("alarm")?.takeIf { it != "NO_ALARM" }?.let { "Alarm: ${pretty(it)}" },
        )
        return Summary(primary, secondary, detail)
    }

    /**
     * Record types without a dedicated layout still get a tile, with their raw fields listed
     * in the detail block.
     */
    private fun generic(r: Reading): Summary {
        val primary = r.number("voltage")?.let { "${num(it, 2)} V" } ?: "—"
        val secondary = statusLine(r)
        // Lists every non-null field except voltage, which is already the primary value, in the
        // map's iteration order, with prettified keys and values from toString.
        val detail = r.fields.entries
            .filter { it.value != null && it.key != "voltage" }
            .joinToString("\n") { "${pretty(it.key)}: ${it.value}" }
        return Summary(primary, secondary, detail)
    }

    private fun errorLine(r: Reading): String? = r.text("error")?.takeIf { it != "NO_ERROR" }?.let { "Error: ${pretty(it)}" }

    /**
     * The when covers each Status value; OK shows the prettified charge_state, or an empty string
     * if it is absent.
     */
    private fun statusLine(r: Reading): String = when (r.status) {
        Reading.Status.OK -> r.text("charge_state")?.let(::pretty) ?: ""
        Reading.Status.NEEDS_KEY -> "Advertisement key needed"
        Reading.Status.KEY_MISMATCH -> "Wrong advertisement key"
        // The record type is printed as at least two lowercase hex digits, e.g. 16 gives "0x10".
        Reading.Status.UNSUPPORTED -> "Record type 0x%02x not decoded yet".format(r.recordType)
        Reading.Status.TRUNCATED -> "Advertisement too short"
    }

    // --- helpers -----------------------------------------------------------------------------

    private fun joinInline(vararg parts: String?): String = parts.filterNotNull().filter { it.isNotBlank() }.joinToString("  ·  ")

    private fun joinDetails(vararg parts: String?): String = parts.filterNotNull().filter { it.isNotBlank() }.joinToString("\n")

    /**
     * A dead band of ±0.05 A counts as idle, e.g. -0.03 is idle and -0.2 is discharging.
     */
    private fun flowWord(current: Double) = when {
        current > 0.05 -> "charging"
        current < -0.05 -> "discharging"
        else -> "idle"
    }

    /**
     * From 1440 minutes up the result is days with one decimal, e.g. 2160 gives "1.5 days"; below
     * that it uses integer division, e.g. 135 gives "2h 15m" and 45 gives "45m".
     */
    private fun hours(minutes: Long): String {
        if (minutes >= 60L * 24) return "${num(minutes / (60.0 * 24), 1)} days"
        val h = minutes / 60
        val m = minutes % 60
        return (if (h > 0) "${h}h " else "") + "${m}m"
    }

    /** Fixed-decimal formatting without locale surprises (`,` vs `.`). */
    fun num(value: Double, decimals: Int): String = "%.${decimals}f".format(Locale.US, value)

    /** `external_device_load` → `External device load`. */
    fun pretty(name: String): String = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** `"30s ago"` / `"12m ago"` / `"3h ago"`. */
    fun age(timestamp: Long, now: Long = System.currentTimeMillis()): String {
        // A timestamp in the future makes the difference negative, which is clamped to 0 and reads
        // "just now"; later buckets truncate, e.g. 7199 s gives "1h ago".
        val sec = ((now - timestamp) / 1000).coerceAtLeast(0)
        return when {
            sec < 5 -> "just now"
            sec < 60 -> "${sec}s ago"
            sec < 3600 -> "${sec / 60}m ago"
            sec < 86_400 -> "${sec / 3600}h ago"
            else -> "${sec / 86_400}d ago"
        }
    }

    /** Rough signal strength description from an RSSI value. */
    fun signalWord(rssi: Int): String = when {
        // Thresholds are inclusive dBm bounds, e.g. -75 counts as "ok" and -76 as "weak".
        rssi >= -60 -> "strong"
        rssi >= -75 -> "ok"
        rssi >= -88 -> "weak"
        else -> "very weak"
    }

    /**
     * Uses the absolute difference, so a timestamp more than 60 s in the future also counts as
     * stale; exactly 60 000 ms does not.
     */
    fun isStale(timestamp: Long, now: Long = System.currentTimeMillis()): Boolean = abs(now - timestamp) > 60_000
}
