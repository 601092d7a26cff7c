package cloud.fenrevex.twelvev.data

import cloud.fenrevex.twelvev.ble.VictronDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * One BLE advertisement from a device, together with its decoded fields
 * and the metadata it was received with.
 */
data class Reading(
    val mac: String,
    val label: String?,
    val modelName: String?,
    val modelId: Int,
    val recordType: Int,
    val rssi: Int,
    val timestamp: Long,
    val nonce: Int,
    val fields: Map<String, Any?>, // decoded fields, or {} if not decoded
    val status: Status,
    val rawHex: String? = null,    // only populated for non-success cases
) {
    /**
     * Only OK and UNSUPPORTED count as uploadable; the key and length failures are kept for
     * display but not sent.
     */
    enum class Status {
        /** Decoded successfully. */
        OK,
        /** No key available to decrypt the record. */
        NEEDS_KEY,
        /** Decryption failed with the available key. */
        KEY_MISMATCH,
        /** The record type is not supported by the decoder. */
        UNSUPPORTED,
        /** The payload was shorter than the record type requires. */
        TRUNCATED,
    }

    /** Whether this reading should be uploaded. */
    val isUploadable: Boolean
        get() = status == Status.OK || status == Status.UNSUPPORTED

    /** Friendly display label: explicit label > model name > MAC. */
    val displayName: String
        get() = label ?: modelName ?: mac

    /** Typed lookup helpers so UI code doesn't need to pattern-match Object. */
    fun number(key: String): Double? = fields[key] as? Double
    /**
     * Both lookups return null when the key is absent or the value has another type, e.g. number()
     * on an Int field gives null since no widening is done.
     */
    fun text(key: String): String? = fields[key] as? String

    /** Serialize this reading to a JSON object. */
    fun toJson(): JSONObject {
        // Timestamp is serialized under "ts" and the raw payload under "raw", not under the
        // property names.
        val o = JSONObject()
        o.put("mac", mac)
        o.put("ts", timestamp)
        o.put("rssi", rssi)
        o.put("modelId", modelId)
        o.put("recordType", recordType)
        // Optional metadata keys are left out instead of written as null.
        modelName?.let { o.put("modelName", it) }
        label?.let { o.put("label", it) }
        // Raw payload is written only when present, which the factory sets just for NEEDS_KEY and
        // UNSUPPORTED results.
        rawHex?.let { o.put("raw", it) }
        val f = JSONObject()
        // Top-level NaN or infinite Doubles are dropped because org.json rejects non-finite
        // numbers; unknown types fall back to toString().
        for ((k, v) in fields) {
            when (v) {
                // Null fields are omitted entirely rather than written as JSON null, so consumers
                // must treat a missing key as "no value".
                null -> continue
                is Double -> if (!v.isInfinite() && !v.isNaN()) f.put(k, v)
                is Float -> f.put(k, v)
                is Int -> f.put(k, v)
                is Long -> f.put(k, v)
                is Boolean -> f.put(k, v)
                is String -> f.put(k, v)
                is List<*> -> {
                    val arr = JSONArray()
                    for (e in v) {
                        // Only finite Doubles survive in arrays; NaN, infinities and non-Double
                        // elements become JSON null so positions stay aligned with the source
                        // list.
                        if (e is Double && !e.isInfinite() && !e.isNaN()) arr.put(e)
                        else arr.put(JSONObject.NULL)
                    }
                    f.put(k, arr)
                }
                else -> f.put(k, v.toString())
            }
        }
        // The fields object is always present, empty for non-OK readings.
        o.put("fields", f)
        return o
    }

    /**
     * Every non-OK reading carries an empty field map; KEY_MISMATCH and TRUNCATED also carry no
     * raw payload.
     */
    companion object {
        /**
         * Construct a Reading from a decoder result.
         *
         * Returns null on [VictronDecoder.Result.NotInstantReadout].
         */
        fun from(
            mac: String,
            rssi: Int,
            timestamp: Long,
            label: String?,
            result: VictronDecoder.Result,
        ): Reading? = when (result) {
            is VictronDecoder.Result.Success -> Reading(
                mac = mac, label = label,
                modelName = result.header.modelName,
                modelId = result.header.modelId,
                recordType = result.header.recordType,
                rssi = rssi,
                timestamp = timestamp,
                nonce = result.header.nonce,
                fields = result.fields,
                status = Status.OK,
            )
            is VictronDecoder.Result.NeedsKey -> Reading(
                mac = mac, label = label,
                modelName = result.header.modelName,
                modelId = result.header.modelId,
                recordType = result.header.recordType,
                rssi = rssi,
                timestamp = timestamp,
                nonce = result.header.nonce,
                fields = emptyMap(),
                status = Status.NEEDS_KEY,
                rawHex = result.rawHex,
            )
            is VictronDecoder.Result.KeyMismatch -> Reading(
                mac = mac, label = label,
                modelName = result.header.modelName,
                modelId = result.header.modelId,
                recordType = result.header.recordType,
                rssi = rssi,
                timestamp = timestamp,
                nonce = result.header.nonce,
                fields = emptyMap(),
                status = Status.KEY_MISMATCH,
            )
            is VictronDecoder.Result.Unsupported -> Reading(
                mac = mac, label = label,
                modelName = result.header.modelName,
                modelId = result.header.modelId,
                recordType = result.header.recordType,
                rssi = rssi,
                timestamp = timestamp,
                nonce = result.header.nonce,
                fields = emptyMap(),
                status = Status.UNSUPPORTED,
                rawHex = result.rawHex,
            )
            is VictronDecoder.Result.Truncated -> Reading(
                mac = mac, label = label,
                modelName = result.header.modelName,
                modelId = result.header.modelId,
                recordType = result.header.recordType,
                rssi = rssi,
                timestamp = timestamp,
                nonce = result.header.nonce,
                fields = emptyMap(),
                status = Status.TRUNCATED,
            )
            is VictronDecoder.Result.NotInstantReadout -> null
        }
    }
}
