/*
 * Keeps a set of device MACs in one preference entry, with each device's label and hex key in
 * separate entries named from the uppercased MAC. devices() and device() rebuild Device records
 * from those entries, and keys are parsed through VictronDecoder.parseKey on every read. Upload
 * settings fall back to defaults and are clamped to their ranges on every read, and every write
 * goes through apply(). One shared instance is created lazily by get(), and the choice between
 * encrypted and plain storage is made once, at creation.
 */
package cloud.fenrevex.twelvev.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cloud.fenrevex.twelvev.ble.VictronDecoder

/**
 * Persists the known devices (MAC, label, advertisement key) and the server upload config.
 *
 *  - Values are stored in EncryptedSharedPreferences, protected by an AES-256 master key
 *    from the Android Keystore;
 *  - if that store can't be created, a plain SharedPreferences file is used instead.
 */
class DeviceStore private constructor(
    private val prefs: SharedPreferences,
    /** false when we fell back to plain storage. */
    val isEncrypted: Boolean,
) {
    /**
     * key is parsed again on each access and is null when keyHex is null or parseKey rejects it.
     */
    data class Device(val mac: String, val label: String?, val keyHex: String?) {
        val key: ByteArray? get() = keyHex?.let { VictronDecoder.parseKey(it) }
    }

    /**
     * Sorting by MAC string keeps the order stable, since a string set from preferences has no
     * defined order.
     */
    fun devices(): List<Device> = macs().sorted().map { mac ->
        Device(mac, prefs.getString(labelKey(mac), null), prefs.getString(advKey(mac), null))
    }

    /**
     * The lookup ignores case because the input is uppercased, and a MAC missing from the set
     * yields null even if label or key entries for it remain.
     */
    fun device(mac: String): Device? {
        val m = mac.uppercase()
        if (m !in macs()) return null
        return Device(m, prefs.getString(labelKey(m), null), prefs.getString(advKey(m), null))
    }

    /**
     * Unlike device(), this reads the key entry directly without checking that the MAC is in the
     * device set.
     */
    fun keyFor(mac: String): ByteArray? = prefs.getString(advKey(mac.uppercase()), null)
        ?.let { VictronDecoder.parseKey(it) }

    fun labelFor(mac: String): String? = prefs.getString(labelKey(mac.uppercase()), null)

    /** Add a device or edit its label/key. Returns false when the key is invalid. */
    fun saveDevice(mac: String, label: String?, keyHex: String?): Boolean {
        val m = mac.uppercase()
        if (keyHex != null && VictronDecoder.parseKey(keyHex) == null) return false
        val e = prefs.edit()
        // A new set is built rather than the returned one being modified, as SharedPreferences
        // requires. Adding an existing MAC leaves the set unchanged, so saving again edits the
        // device instead of duplicating it.
        e.putStringSet(KEY_MACS, macs() + m)
        // A blank label deletes the entry rather than storing an empty string.
        if (label.isNullOrBlank()) e.remove(labelKey(m)) else e.putString(labelKey(m), label.trim())
        // A blank key clears the stored key. Otherwise the key is normalized before storing, so
        // "AB:CD 12" becomes "abcd12".
        if (keyHex.isNullOrBlank()) e.remove(advKey(m))
        else e.putString(advKey(m), keyHex.trim().lowercase().replace(":", "").replace(" ", ""))
        e.apply()
        return true
    }

    fun removeDevice(mac: String) {
        val m = mac.uppercase()
        prefs.edit()
            .putStringSet(KEY_MACS, macs() - m)
            .remove(labelKey(m))
            .remove(advKey(m))
            .apply()
    }

    // ---- upload settings ----

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null)?.takeIf { it.isNotBlank() }
            ?: "https://ingest.example/12v"
        set(v) = prefs.edit().putString(KEY_SERVER_URL, v.trim().trimEnd('/')).apply()

    /**
     * The empty default keeps isConfigured false until a token is set.
     */
    var ingestToken: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_TOKEN, v.trim()).apply()

    /** Sample period in seconds, 1..3600. */
    var samplePeriodSec: Int
        get() = prefs.getInt(KEY_SAMPLE_PERIOD, 30).coerceIn(1, 3600)
        set(v) = prefs.edit().putInt(KEY_SAMPLE_PERIOD, v.coerceIn(1, 3600)).apply()

    /** Upload period in seconds, 15..86400. */
    var uploadPeriodSec: Int
        get() = prefs.getInt(KEY_UPLOAD_PERIOD, 120).coerceIn(15, 86400)
        set(v) = prefs.edit().putInt(KEY_UPLOAD_PERIOD, v.coerceIn(15, 86400)).apply()

    /**
     * Collection is off until explicitly enabled.
     */
    var collectEnabled: Boolean
        get() = prefs.getBoolean(KEY_COLLECT, false)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT, v).apply()

    /** Allow uploads also over a metered link. */
    var uploadOnMetered: Boolean
        get() = prefs.getBoolean(KEY_METERED, true)
        set(v) = prefs.edit().putBoolean(KEY_METERED, v).apply()

    /**
     * The serverUrl getter substitutes a default for a blank value, so in practice this test
     * depends only on the token.
     */
    val isConfigured: Boolean get() = ingestToken.isNotBlank() && serverUrl.isNotBlank()

    /**
     * Both null and a missing entry become an empty set.
     */
    private fun macs(): Set<String> = prefs.getStringSet(KEY_MACS, emptySet()) ?: emptySet()

    companion object {
        private const val FILE = "12v_secure_prefs"
        private const val KEY_MACS = "macs"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_TOKEN = "ingest_token"
        private const val KEY_COLLECT = "collect_enabled"
        private const val KEY_METERED = "upload_on_metered"
        private const val KEY_SAMPLE_PERIOD = "sample_period_sec"
        private const val KEY_UPLOAD_PERIOD = "upload_period_sec"

        private fun labelKey(mac: String) = "label:$mac"
        private fun advKey(mac: String) = "key:$mac"

        @Volatile private var instance: DeviceStore? = null

        // Double-checked locking: @Volatile makes the published instance visible to other threads,
        // and the second check inside the lock stops two threads from both creating one.
        fun get(context: Context): DeviceStore =
            instance ?: synchronized(this) { instance ?: create(context).also { instance = it } }

        private fun create(context: Context): DeviceStore {
            // The application context is stored so that a passed Activity is not kept alive by the
            // singleton.
            val ctx = context.applicationContext
            return try {
                val masterKey = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val prefs = EncryptedSharedPreferences.create(
                    ctx, FILE, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                DeviceStore(prefs, true)
            } catch (_: Exception) {
                // Fall back to unencrypted storage when the encrypted store can't be created.
                DeviceStore(ctx.getSharedPreferences(FILE + "_plain", Context.MODE_PRIVATE), false)
            }
        }
    }
}
