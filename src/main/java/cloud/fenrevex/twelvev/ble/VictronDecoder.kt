/*
 * Turns BLE manufacturer data into a Result by reading a fixed 8-byte header, then checking the
 * key, the record type and the decrypted length before passing the plaintext to the record parser.
 * decode runs its checks in a fixed order, and the first one that fails decides the result: data
 * too short or wrong prefix, empty payload, missing key, key check byte, unsupported type,
 * decryption, length, then parse. Every Result variant except NotInstantReadout carries the
 * header, so callers can still show the model when decoding stops early. parseKey builds the
 * 16-byte key that decode takes, and toHex renders the raw bytes placed in NeedsKey and
 * Unsupported.
 */
package cloud.fenrevex.twelvev.ble

object VictronDecoder {

    const val MANUFACTURER_ID = 0x02E1
    private const val PRODUCT_ADVERTISEMENT = 0x10
    private const val HEADER_BYTES = 8

    data class Header(
        val modelId: Int,
        val modelName: String?,
        val recordType: Int,
        val nonce: Int,
        val keyCheck: Int,
    )

    sealed interface Result {
        data class Success(val header: Header, val fields: Map<String, Any?>) : Result

        /** Not a product advertisement, too short to tell, or the payload could not be decrypted. */
        data class NotInstantReadout(val reason: String) : Result

        data class KeyMismatch(val header: Header) : Result

        data class NeedsKey(val header: Header, val rawHex: String) : Result

        data class Truncated(val header: Header, val got: Int, val need: Int) : Result

        data class Unsupported(val header: Header, val rawHex: String) : Result
    }

    fun decode(data: ByteArray, key: ByteArray?): Result {
        if (data.size < HEADER_BYTES) return Result.NotInstantReadout("only ${data.size} bytes of manufacturer data")
        if (data[0].toInt() and 0xFF != PRODUCT_ADVERTISEMENT) {
            return Result.NotInstantReadout(
                "record prefix 0x%02x is not a product advertisement".format(data[0].toInt() and 0xFF),
            )
        }

        // Header offsets are little-endian: byte 0 is the prefix, 2-3 the model id, 4 the record
        // type, 5-6 the nonce and 7 the key check; byte 1 is never read. For example, bytes
        // 0x01,0xA0 at offsets 2-3 give model 0xA001.
        val header = Header(
            modelId = u16le(data, 2),
            modelName = VictronModels.name(u16le(data, 2)),
            recordType = u8(data, 4),
            nonce = u16le(data, 5),
            keyCheck = u8(data, 7),
        )
        val payload = data.copyOfRange(HEADER_BYTES, data.size)
        if (payload.isEmpty()) {
            return Result.Truncated(header, got = 0, need = VictronRecords.requiredBytes(header.recordType))
        }
        if (key == null) return Result.NeedsKey(header, data.toHex())
        // Only the first key byte is compared with the check byte, so a wrong key that shares that
        // byte gets past this step.
        if (key.isEmpty() || key[0].toInt() and 0xFF != header.keyCheck) {
            return Result.KeyMismatch(header)
        }
        if (!VictronRecords.isSupported(header.recordType)) {
            return Result.Unsupported(header, data.toHex())
        }

        val plain = try {
            VictronCrypto.decrypt(key, header.nonce, payload)
        } catch (e: Exception) {
            return Result.NotInstantReadout("decryption failed: ${e.message}")
        }
        val need = VictronRecords.requiredBytes(header.recordType)
        // The required length comes from the record type alone and is compared with the decrypted
        // size, not with the raw payload.
        if (plain.size < need) return Result.Truncated(header, plain.size, need)
        val fields = try {
            VictronRecords.parse(header.recordType, header.modelId, plain)
        } catch (e: Exception) {
            // Any parse exception is reported as Truncated with the same sizes, even though plain
            // already met the required length.
            return Result.Truncated(header, plain.size, need)
        }
        return Result.Success(header, fields)
    }

    private fun u8(data: ByteArray, index: Int) = data[index].toInt() and 0xFF

    private fun u16le(data: ByteArray, index: Int) = u8(data, index) or (u8(data, index + 1) shl 8)

    /** Parses a key of 32 hex characters, ignoring spaces and colons; null when malformed. */
    fun parseKey(hex: String): ByteArray? {
        val cleaned = hex.trim().replace(" ", "").replace(":", "")
        // Length is checked after spaces and colons are stripped, so "a1:b2:…" with 16 pairs
        // passes, while dashes or other separators give null.
        if (cleaned.length != 32 || !cleaned.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return null
        return ByteArray(16) { index ->
            ((cleaned[index * 2].digitToInt(16) shl 4) or cleaned[index * 2 + 1].digitToInt(16)).toByte()
        }
    }

    /**
     * Masking before formatting gives two lowercase digits per byte, so the byte -1 prints as ff.
     */
    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
