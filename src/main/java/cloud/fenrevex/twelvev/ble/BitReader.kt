package cloud.fenrevex.twelvev.ble

/**
 * LSB-first bit reader over a byte array.
 *
 * Bit 0 of the payload is bit 0 of byte 0, and every read continues from where
 * the last one stopped, crossing byte boundaries freely. Values are built by
 * OR-ing `bit << position` as bits are pulled out, one at a time.
 */
internal class BitReader(private val data: ByteArray) {

    private var bitIndex = 0

    /** Bits not yet consumed. */
    val remainingBits: Int get() = data.size * 8 - bitIndex

    /** One bit, LSB-first. Throws if the payload is exhausted. */
    fun readBit(): Int {
        // Reading past the end throws IllegalStateException instead of returning zeros.
        check(bitIndex < data.size * 8) {
            "BitReader ran past end of ${data.size}-byte payload"
        }
        // bitIndex ushr 3 picks the byte, and bitIndex and 7 picks the bit within it.
        val byte = data[bitIndex ushr 3].toInt() and 0xFF
        val bit = (byte ushr (bitIndex and 7)) and 1
        bitIndex++
        return bit
    }

    /** Up to 64 bits as an unsigned value. */
    fun readUnsigned(numBits: Int): Long {
        // 64 is the ceiling for a Long accumulator.
        require(numBits in 1..64) { "numBits out of range: $numBits" }
        var value = 0L
        for (i in 0 until numBits) {
            // The first bit read becomes bit 0, so reading 0b101 from 3 bits gives 5.
            value = value or (readBit().toLong() shl i)
        }
        return value
    }

    /** Up to 64 bits as a two's-complement signed value. */
    fun readSigned(numBits: Int): Long = toSigned(readUnsigned(numBits), numBits)

    companion object {
        /**
         * Interprets the low [numBits] of [value] as two's complement: if the
         * most significant stored bit is set, the value is negative.
         */
        fun toSigned(value: Long, numBits: Int): Long =
            (value shl (64 - numBits)) shr (64 - numBits)
    }
}
