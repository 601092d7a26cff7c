package cloud.fenrevex.twelvev.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Which permissions and settings Bluetooth scanning needs on this platform.
 *
 * Android gained a dedicated Bluetooth permission pair in API 31. Below that,
 * scanning for peripherals requires ACCESS_FINE_LOCATION. Which permissions
 * apply is answered here, once, so the UI never guesses.
 */
object BlePermissions {

    /**
     * Permissions needed before scanning can start.
     */
    fun required(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both are requested together; canScan is false unless every entry in the array is
            // granted.
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * POST_NOTIFICATIONS is a runtime permission from API 33 on; below that
     * there is nothing to request, so this returns null.
     */
    fun notificationPermission(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.POST_NOTIFICATIONS
        } else {
            // Null means there is nothing to ask for, not that the permission was refused.
            null
        }

    fun canScan(context: Context): Boolean =
        required().all { granted(context, it) }

    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // --- Location services (API < 31 only) -----------------------------------
    //
    // Below API 31, granting ACCESS_FINE_LOCATION is necessary but not
    // sufficient: with system Location turned off, BLE scans return no
    // results and no error.

    /**
     * True when this platform needs Location Services for scanning and they
     * are off. Always false from API 31 on.
     */
    fun locationServicesRequiredButOff(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return false
        // With no LocationManager the state cannot be checked, so the check is treated as passed.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            ?: return false
        // Either provider counts as "on".
        return try {
            val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            !(gps || network)
        } catch (_: Exception) {
            // Unknown state is treated as satisfied.
            false
        }
    }

    /**
     * The required permissions that have not been granted yet.
     */
    fun missing(context: Context): List<String> =
        required().filterNot { granted(context, it) }

    /**
     * A sentence explaining why scanning cannot find anything: missing
     * permissions first, then Location Services being off. Null when nothing
     * is known to be wrong.
     */
    fun explain(context: Context): String? {
        val missing = missing(context)
        if (missing.isNotEmpty()) {
            // The wording follows the platform, since on API 31 and above the missing permission
            // is Nearby devices, not Location.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                "Grant the Nearby devices permission so the app can see your Victron equipment."
            } else {
                "On Android ${Build.VERSION.RELEASE}, Bluetooth scanning requires the " +
                    "Location permission. The app never uses your position — Android just ties " +
                    "the two together on this version."
            }
        }
        // Only reached once every permission is granted, so missing permissions always take
        // priority in the message.
        if (locationServicesRequiredButOff(context)) {
            return "Turn on Location Services. On Android ${Build.VERSION.RELEASE} " +
                "Bluetooth scanning returns no results while it is off, even with permission granted."
        }
        return null
    }
}
