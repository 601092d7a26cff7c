/*
 * Runs fixed known-answer checks against the decoder and reports each one as an Outcome instead of
 * throwing. `run` passes every Case to `runCase`. `runCase` turns the hex advertisement and key
 * into bytes, calls `VictronDecoder.decode`, and compares the model name and the chosen fields.
 * Two more checks follow: a wrong-key case that must produce KeyMismatch, and a minimum-size check
 * on VictronModels. The object holds no mutable state, so call order only sets the order of the
 * returned list.
 */
package cloud.fenrevex.twelvev.ble

/**
 * Known-answer tests, runnable on the device.
 *
 * Each case decodes a captured advertisement with its key and compares the
 * model name and selected fields against expected values. AES-CTR here goes
 * through `AES/ECB/NoPadding`, so running this on the device checks the
 * platform's cipher as well as the decoder.
 */
object SelfTest {

    /**
     * The detail field holds either a success summary or all field mismatches joined with "; ".
     */
    data class Outcome(
        val name: String,
        val passed: Boolean,
        val detail: String,
    )

    data class Case(
        val name: String,
        val advertisementHex: String,
        val keyHex: String,
        val expect: Map<String, Any>,
        val expectModel: String,
    )

    private val CASES = listOf(
        Case(
            "Blue Smart IP22 12/30",
            "100030a308f926c1b5170a0d2280335bf12d5ed083",
            "c129cf8f75c3fe5a1655b481e205fb7d",
            mapOf("voltage" to 13.49, "current" to 0.4, "charge_state" to "STORAGE"),
            "Blue Smart IP22 Charger 12/30 (1)",
        ),
        Case(
            "SmartShunt 500A",
            "100289a302b040af925d09a4d89aa0128bdef48c6298a9",
            "aff4d0995b7d1e176c0c33ecb9e70dcd",
            mapOf("voltage" to 12.53, "soc" to 50.0, "consumed_ah" to -50.0),
            "SmartShunt 500A/50mV",
        ),
        Case(
            "BlueSolar MPPT 75/15",
            "100242a0016207adceb37b605d7e0ee21b24df5c",
            "adeccb947395801a4dd45a2eaa44bf17",
            mapOf("voltage" to 13.88, "power_w" to 19.0, "charge_state" to "ABSORPTION"),
            "BlueSolar Charger MPPT 75/15",
        ),
        Case(
            "Orion Smart DC-DC",
            "1000c0a304121d64ca8d442b90bbdf6a8cba",
            "64ba49f1a8562e45197a8e1fe50d7658",
            mapOf("input_voltage" to 13.15, "off_reason" to "ENGINE_SHUTDOWN"),
            "Orion Smart 12V/12V-18A DC-DC Converter",
        ),
        Case(
            "Smart Battery Sense",
            "1000a4a3025f150d8dcbff517f30eb65e76b22a04ac4e1",
            "0da694539597f9cf6c613cde60d7bf05",
            mapOf("voltage" to 12.22, "temperature" to 22.5),
            "Smart Battery Sense",
        ),
    )

    /**
     * The list always has CASES.size + 2 entries: one per Case, then the wrong-key check, then the
     * model-table check.
     */
    fun run(): List<Outcome> {
        val out = mutableListOf<Outcome>()
        for (c in CASES) out += runCase(c)
        out += runKeyMismatchCase()
        out += runModelTableCase()
        return out
    }

    private fun runCase(c: Case): Outcome {
        val payload = hexToBytes(c.advertisementHex)
        // A key that fails to parse becomes a failed Outcome, so one bad case does not stop the
        // rest.
        val key = VictronDecoder.parseKey(c.keyHex)
            ?: return Outcome(c.name, false, "test key failed to parse")
        val result = VictronDecoder.decode(payload, key)
        // Any result other than Success fails here and is reported by its class's simple name.
        if (result !is VictronDecoder.Result.Success) {
            return Outcome(c.name, false, "decode returned ${result::class.java.simpleName}")
        }
        val problems = mutableListOf<String>()
        if (result.header.modelName != c.expectModel) {
            problems += "model was ${result.header.modelName}"
        }
        // A field missing from the result gives a null actual, which never equals a non-null
        // expectation. A Double expectation against a non-Double actual, such as 50.0 against an
        // Int 50, also falls through to equals and fails.
        for ((field, expected) in c.expect) {
            val actual = result.fields[field]
            // Doubles are compared with a tolerance; everything else must be equal.
            val match = when {
                // For example, 13.49 against 13.4900000001 passes, because the difference is far
                // below 1e-6.
                expected is Double && actual is Double -> Math.abs(expected - actual) < 1e-6
                else -> expected == actual
            }
            if (!match) problems += "$field was $actual, expected $expected"
        }
        return if (problems.isEmpty()) {
            // Only non-null field values are counted, so the summary leaves out entries the
            // decoder left empty.
            val populated = result.fields.count { it.value != null }
            Outcome(c.name, true, "decoded $populated fields")
        } else {
            Outcome(c.name, false, problems.joinToString("; "))
        }
    }

    private fun runKeyMismatchCase(): Outcome {
        val payload = hexToBytes("100289a302bb01af129087600b9b97bc2c32867c8238da")
        // The `!!` means a null from parseKey throws out of run itself rather than becoming a
        // failed Outcome.
        val wrong = VictronDecoder.parseKey("ffffffffffffffffffffffffffffffff")!!
        val result = VictronDecoder.decode(payload, wrong)
        // Any other result, including Success, fails this check.
        return when (result) {
            is VictronDecoder.Result.KeyMismatch ->
                Outcome("Wrong key rejected", true, "key-check byte caught it")
            else ->
                Outcome("Wrong key rejected", false, "got ${result::class.java.simpleName}")
        }
    }

    private fun runModelTableCase(): Outcome {
        val size = VictronModels.size
        // This is a lower bound, so adding models to the table never breaks it.
        return if (size >= 700) {
            Outcome("Model table", true, "$size models loaded")
        } else {
            Outcome("Model table", false, "only $size models loaded")
        }
    }

    /**
     * Each byte comes from two hex characters: "a3" becomes 0xA3, which is stored as -93. An odd
     * trailing character is dropped by the length / 2 sizing, and a non-hex character throws
     * NumberFormatException.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}
