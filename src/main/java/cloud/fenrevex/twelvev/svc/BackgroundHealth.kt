package cloud.fenrevex.twelvev.svc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import cloud.fenrevex.twelvev.ble.BlePermissions

/**
 * Checks the things that quietly kill unattended collection on modern Android, and produces a
 * device-specific fix path. Each issue carries an intent that deep-links the user to the
 * exact setting.
 *
 * Aggressive OEM battery managers freeze or kill apps when the screen is off, which is
 * precisely when 12V is collecting.
 */
object BackgroundHealth {

    data class Issue(
        val id: String,
        val title: String,
        val detail: String,
        val fixIntent: Intent?,   // null = informational only (no settings path)
        val critical: Boolean,
    )

    /** True when the OS will NOT battery-optimize this app (or no power service is available). */
    fun isBatteryExempt(context: Context): Boolean {
        /**
         * With no power service, this reports exempt, so no battery issue is raised that the user
         * cannot act on.
         */
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Every current background-killer we've detected, with the deep-link to fix it. */
    fun issues(context: Context): List<Issue> = buildList {
        // Issues are added in this order (battery, notification, location), so callers listing
        // them show the same order.
        if (!isBatteryExempt(context)) {
            add(
                Issue(
                    id = "battery",
                    title = "Allow background running",
                    detail = "Android is set to put 12V to sleep in the background, which stops " +
                        "collection when the screen is off. Tap to allow it to run freely.",
                    fixIntent = batteryExemptionIntent(context),
                    critical = true,
                ),
            )
        }
        // The foreground-service notification needs the notification permission where one exists.
        val notifPerm = BlePermissions.notificationPermission()
        // A null permission means this Android version has no runtime notification permission, so
        // nothing is asked.
        if (notifPerm != null && !BlePermissions.granted(context, notifPerm)) {
            add(
                Issue(
                    id = "notification",
                    title = "Allow notifications",
                    detail = "The background service needs to show a notification to keep " +
                        "running. Without it, Android may stop collection.",
                    fixIntent = appNotificationSettingsIntent(context),
                    critical = false,
                ),
            )
        }
        // Location services off can make BLE scans return nothing even with the permission granted.
        if (BlePermissions.locationServicesRequiredButOff(context)) {
            // The location issue is critical, so it ranks with the battery exemption rather than
            // with the notification hint.
            add(
                Issue(
                    id = "location",
                    title = "Turn on Location Services",
                    detail = "On Android ${Build.VERSION.RELEASE}, Bluetooth scanning " +
                        "returns nothing while Location Services is off — even though 12V never " +
                        "uses your position.",
                    fixIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    critical = true,
                ),
            )
        }
    }

    /**
     * This intent asks the user directly to exempt this package, rather than opening the general
     * optimization list.
     */
    private fun batteryExemptionIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))

    /** The "12V"-specific notification-settings screen (Android 8+), falling back to app info. */
    private fun appNotificationSettingsIntent(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package extra, not setData, selects the app on this settings screen.
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            // Below Android 8 there is no per-app notification screen, so the app details page is
            // the nearest place.
            appDetailsIntent(context)
        }

    /** The generic per-app details page — used as a fallback. */
    fun appDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))

    /** A short hint for known aggressive-OEM phones, shown alongside the generic checks. */
    fun oemAutostartHint(): String? {
        // Substring matching on the lowercased manufacturer, so variants such as "Xiaomi" or
        // "HUAWEI" match. The first matching branch wins, and unknown makers get null.
        val m = Build.MANUFACTURER.lowercase()
        return when {
            "xiaomi" in m || "redmi" in m || "poco" in m ->
                "On Xiaomi/Redmi: also enable Autostart for 12V (Security app → Permissions → " +
                    "Autostart) and set battery saver to No restrictions."
            "samsung" in m ->
                "On Samsung: also remove 12V from Settings → Battery → Background usage limits " +
                    "→ Sleeping apps / Deep sleeping apps."
            "huawei" in m || "honor" in m ->
                "On Huawei/Honor: also set 12V to Manage manually and enable Auto-launch."
            "oppo" in m || "realme" in m || "oneplus" in m ->
                "On OPPO/Realme/OnePlus: also allow Auto-launch and set battery usage to " +
                    "Allow background activity."
            "vivo" in m ->
                "On vivo: also enable High background power consumption and Auto-start for 12V."
            else -> null
        }
    }
}
