package cloud.fenrevex.twelvev

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import cloud.fenrevex.twelvev.data.Collector

/**
 * Process-wide setup that must happen before any screen exists.
 */
class TwelveVApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Collector is set up before anything else so that any screen or service started later
        // finds it ready.
        Collector.init(this)
        createNotificationChannel()
    }

    /**
     * Registers the low-importance channel used while collecting.
     */
    private fun createNotificationChannel() {
        // Notification channels only exist from Android 8.0 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_COLLECTING,
            getString(R.string.channel_collecting),
            // IMPORTANCE_LOW: no sound, no heads-up banner.
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.channel_collecting_desc)
            setShowBadge(false)
        }
        // A null NotificationManager is skipped quietly, so the app still starts without the
        // channel.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Notifications posted to this channel must use this exact ID; changing it makes a new
         * channel and leaves the old one in system settings.
         */
        const val CHANNEL_COLLECTING = "collecting"
    }
}
