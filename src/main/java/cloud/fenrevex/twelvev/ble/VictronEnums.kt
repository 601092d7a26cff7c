/*
 * Turns raw numeric fields from Victron advertisements into readable names, with one Int-keyed
 * table per field and a public function that picks the table. Each function narrows its Long
 * argument with toInt() to build the key, but builds the fallback text from the original Long in
 * decimal. For example, operationMode(10) finds no 0x0A key and returns "UNKNOWN_10". A null
 * argument returns null rather than a fallback string, so callers can tell a missing field apart
 * from an unrecognised value.
 */
package cloud.fenrevex.twelvev.ble

/**
 * Decodes the non-bitmask enums shared across Victron Instant Readout
 * products.
 *
 * A raw number like `operationMode` is shown as its name ("BULK",
 * "ABSORPTION") rather than as the number. Unknown values become an
 * "UNKNOWN_N" string rather than throwing.
 */
object VictronEnums {

    /**
     * Shared by every decoder except chargerError, which repeats the same steps inline.
     */
    private fun lookup(table: Map<Int, String>, value: Long?): String? {
        // Null is passed through unchanged, so a field that was never read does not show as an
        // unknown code.
        if (value == null) return null
        // The fallback is built only when the key is absent, so every listed code keeps its own
        // name.
        return table[value.toInt()] ?: "UNKNOWN_$value"
    }

    /** Charger state / operation mode. */
    fun operationMode(v: Long?): String? = lookup(OPERATION_MODE, v)

    /** Charger error code. */
    fun chargerError(v: Long?): String? {
        // Gives the same result as lookup(CHARGER_ERROR, v), including null in, null out, and the
        // "UNKNOWN_" fallback.
        if (v == null) return null
        return CHARGER_ERROR[v.toInt()] ?: "UNKNOWN_$v"
    }

    /** off_reason - bitmask-shaped argument but read as an enum. */
    fun offReason(v: Long?): String? = lookup(OFF_REASON, v)

    /** Alarm reason. */
    fun alarmReason(v: Long?): String? = lookup(ALARM_REASON, v)

    /** Aux input reading mode. */
    fun auxMode(v: Long?): String? = lookup(AUX_MODE, v)

    /** Li-ion cell balancer status. */
    fun balancerStatus(v: Long?): String? = lookup(BALANCER_STATUS, v)

    /**
     * The codes are sparse: 0x08 and 0x0A are absent, so operationMode(8) returns "UNKNOWN_8",
     * while 0xF5 (245) returns "STARTING_UP".
     */
    private val OPERATION_MODE = mapOf(
        0x00 to "OFF",
        0x01 to "LOW_POWER",
        0x02 to "FAULT",
        0x03 to "BULK",
        0x04 to "ABSORPTION",
        0x05 to "FLOAT",
        0x06 to "STORAGE",
        0x07 to "EQUALIZE_MANUAL",
        0x09 to "INVERTING",
        0x0B to "POWER_SUPPLY",
        0xF5 to "STARTING_UP",
        0xF6 to "REPEATED_ABSORPTION",
        0xF7 to "RECONDITION",
        0xF8 to "BATTERY_SAFE",
        0xF9 to "ACTIVE",
        0xFC to "EXTERNAL_CONTROL",
        0xFF to "NOT_AVAILABLE",
    )

    /**
     * The codes are sparse and run up to 0xD7 (215). An unlisted code such as 0x09 returns
     * "UNKNOWN_9", and 0xC8 (200) returns "INTERNAL_DC_VOLTAGE_A".
     */
    private val CHARGER_ERROR = mapOf(
        0x00 to "NO_ERROR",
        0x01 to "TEMPERATURE_BATTERY_HIGH",
        0x02 to "VOLTAGE_HIGH",
        0x03 to "REMOTE_TEMPERATURE_A",
        0x04 to "REMOTE_TEMPERATURE_B",
        0x05 to "REMOTE_TEMPERATURE_C",
        0x06 to "REMOTE_BATTERY_A",
        0x07 to "REMOTE_BATTERY_B",
        0x08 to "REMOTE_BATTERY_C",
        0x0B to "HIGH_RIPPLE",
        0x0E to "TEMPERATURE_BATTERY_LOW",
        0x11 to "TEMPERATURE_CHARGER",
        0x12 to "OVER_CURRENT",
        0x14 to "BULK_TIME",
        0x15 to "CURRENT_SENSOR",
        0x16 to "INTERNAL_TEMPERATURE_A",
        0x17 to "INTERNAL_TEMPERATURE_B",
        0x18 to "FAN",
        0x1A to "OVERHEATED",
        0x1B to "SHORT_CIRCUIT",
        0x1C to "CONVERTER_ISSUE",
        0x1D to "OVER_CHARGE",
        0x21 to "INPUT_VOLTAGE",
        0x22 to "INPUT_CURRENT",
        0x23 to "INPUT_POWER",
        0x26 to "INPUT_SHUTDOWN_VOLTAGE",
        0x27 to "INPUT_SHUTDOWN_CURRENT",
        0x28 to "INPUT_SHUTDOWN_FAILURE",
        0x29 to "INVERTER_SHUTDOWN_41",
        0x2A to "INVERTER_SHUTDOWN_42",
        0x2B to "INVERTER_SHUTDOWN_43",
        0x32 to "INVERTER_OVERLOAD",
        0x33 to "INVERTER_TEMPERATURE",
        0x34 to "INVERTER_PEAK_CURRENT",
        0x35 to "INVERTER_OUPUT_VOLTAGE_A",
        0x36 to "INVERTER_OUPUT_VOLTAGE_B",
        0x37 to "INVERTER_SELF_TEST_A",
        0x38 to "INVERTER_SELF_TEST_B",
        0x39 to "INVERTER_AC",
        0x3A to "INVERTER_SELF_TEST_C",
        0x41 to "COMMUNICATION",
        0x42 to "SYNCHRONISATION",
        0x43 to "BMS",
        0x44 to "NETWORK_A",
        0x45 to "NETWORK_B",
        0x46 to "NETWORK_C",
        0x47 to "NETWORK_D",
        0x50 to "PV_INPUT_SHUTDOWN_80",
        0x51 to "PV_INPUT_SHUTDOWN_81",
        0x52 to "PV_INPUT_SHUTDOWN_82",
        0x53 to "PV_INPUT_SHUTDOWN_83",
        0x54 to "PV_INPUT_SHUTDOWN_84",
        0x55 to "PV_INPUT_SHUTDOWN_85",
        0x56 to "PV_INPUT_SHUTDOWN_86",
        0x57 to "PV_INPUT_SHUTDOWN_87",
        0x72 to "CPU_TEMPERATURE",
        0x74 to "CALIBRATION_LOST",
        0x75 to "FIRMWARE",
        0x77 to "SETTINGS",
        0x79 to "TESTER_FAIL",
        0xC8 to "INTERNAL_DC_VOLTAGE_A",
        0xC9 to "INTERNAL_DC_VOLTAGE_B",
        0xCA to "SELF_TEST",
        0xCB to "INTERNAL_SUPPLY_A",
        0xCD to "INTERNAL_SUPPLY_B",
        0xD4 to "INTERNAL_SUPPLY_C",
        0xD7 to "INTERNAL_SUPPLY_D",
    )

    /**
     * The whole value must match one key, and the bits are not split. The key 0x14 equals
     * 0x10|0x04 and gets its own name, but 0x03 returns "UNKNOWN_3" rather than two reasons.
     */
    private val OFF_REASON = mapOf(
        0x00 to "NO_REASON",
        0x01 to "NO_INPUT_POWER",
        0x02 to "SWITCHED_OFF_SWITCH",
        0x04 to "SWITCHED_OFF_REGISTER",
        0x08 to "REMOTE_INPUT",
        0x10 to "PROTECTION_ACTIVE",
        0x14 to "LOAD_OUTPUT_DISABLED",
        0x20 to "PAY_AS_YOU_GO_OUT_OF_CREDIT",
        0x40 to "BMS",
        0x80 to "ENGINE_SHUTDOWN",
        0x81 to "ENGINE_SHUTDOWN_AND_INPUT_VOLTAGE_LOCKOUT",
        0x100 to "ANALYSING_INPUT_VOLTAGE",
    )

    /**
     * Each key is a single bit, and only an exact match is named. Two alarms set at once, such as
     * 0x01|0x02 = 3, return "UNKNOWN_3".
     */
    private val ALARM_REASON = mapOf(
        0x00 to "NO_ALARM",
        0x01 to "LOW_VOLTAGE",
        0x02 to "HIGH_VOLTAGE",
        0x04 to "LOW_SOC",
        0x08 to "LOW_STARTER_VOLTAGE",
        0x10 to "HIGH_STARTER_VOLTAGE",
        0x20 to "LOW_TEMPERATURE",
        0x40 to "HIGH_TEMPERATURE",
        0x80 to "MID_VOLTAGE",
        0x100 to "OVERLOAD",
        0x200 to "DC_RIPPLE",
        0x400 to "LOW_V_AC_OUT",
        0x800 to "HIGH_V_AC_OUT",
        0x1000 to "SHORT_CIRCUIT",
        0x2000 to "BMS_LOCKOUT",
    )

    /**
     * Only 0 through 3 are named, so auxMode(4) returns "UNKNOWN_4".
     */
    private val AUX_MODE = mapOf(
        0 to "STARTER_VOLTAGE",
        1 to "MIDPOINT_VOLTAGE",
        2 to "TEMPERATURE",
        3 to "DISABLED",
    )

    /**
     * Code 0 maps to the plain text "UNKNOWN", which differs from the "UNKNOWN_N" fallback that an
     * unlisted code such as 5 produces.
     */
    private val BALANCER_STATUS = mapOf(
        0 to "UNKNOWN",
        1 to "BALANCED",
        2 to "BALANCING",
        3 to "IMBALANCE",
    )
}
