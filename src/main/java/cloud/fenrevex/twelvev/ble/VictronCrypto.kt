package cloud.fenrevex.twelvev.ble

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Victron Instant Readout decryption.
 *
 * AES-128-CTR with a **little-endian** counter block — byte 0 holds data_counter
 * & 0xFF.
 *
 * The keystream is produced with `AES/ECB/NoPadding`, encrypting one counter
 * block per 16-byte keystream block and XORing it into the ciphertext.
 */
internal object VictronCrypto {

    private const val BLOCK = 16

    /**
     * Decrypt [ciphertext] with the advertisement [key], using data_counter
     * [nonce] as the counter-block seed.
     */
    fun decrypt(key: ByteArray, nonce: Int, ciphertext: ByteArray): ByteArray {
        require(key.size == 16) { "advertisement key must be 16 bytes, got ${key.size}" }

        // A new cipher is made on every call, so calls never share Cipher state.
        val ecb = Cipher.getInstance("AES/ECB/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        }

        // Counter block: nonce in the low two bytes, little-endian, rest zero.
        val counter = ByteArray(BLOCK)
        counter[0] = (nonce and 0xFF).toByte()
        // Only the low 16 bits of nonce are used; higher bits are dropped.
        counter[1] = ((nonce ushr 8) and 0xFF).toByte()

        val out = ByteArray(ciphertext.size)
        var offset = 0
        while (offset < ciphertext.size) {
            // ECB is only used to encrypt the counter block; the XOR below is what makes this CTR
            // mode.
            val keystream = ecb.doFinal(counter) // counter is not modified
            // The last block may be short; for example, 21 bytes uses 16 keystream bytes and then
            // 5.
            val n = minOf(BLOCK, ciphertext.size - offset)
            for (i in 0 until n) {
                out[offset + i] = (ciphertext[offset + i].toInt() xor keystream[i].toInt()).toByte()
            }
            offset += BLOCK
            // Example: 0xFF 0x01 0x00 becomes 0x00 0x02 0x00.
            incrementLittleEndian(counter)
        }
        return out
    }

    /**
     * Advance the counter block by one, little-endian, carrying into the next
     * byte whenever a byte wraps from 0xFF to 0x00.
     */
    internal fun incrementLittleEndian(counter: ByteArray) {
        for (i in counter.indices) {
            val sum = (counter[i].toInt() and 0xFF) + 1
            counter[i] = (sum and 0xFF).toByte()
            // The loop stops at the first byte that does not wrap; if every byte is 0xFF, the
            // block wraps to all zeros.
            if (sum <= 0xFF) return
        }
    }
}
