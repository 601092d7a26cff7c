/*
 * Runs the Collector as a foreground service and mirrors its stats in one ongoing notification.
 * onCreate enters the foreground at once with a starting message, then follows Collector.stats and
 * reposts only when the text changes. onStartCommand handles both starting and the stop action,
 * and it records the choice in DeviceStore before it starts or stops the Collector. The companion
 * helpers and the notification's stop button all send intents to onStartCommand, so every stop
 * goes through the same path.
 */
package cloud.fenrevex.twelvev.svc

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.TwelveVApp
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.ui.MainActivity

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground service that runs the [Collector], keeps the status notification in step
 * with the collector's stats, and offers a stop action in that notification.
 */
class ScanService : LifecycleService() {

    /**
     * Assigned in onCreate, which the system runs before any onStartCommand, so the stop and start
     * paths always find it set.
     */
    private lateinit var store: DeviceStore
    /**
     * Starts as null, so the first stats emission always posts; after that, emissions that produce
     * the same text post nothing.
     */
    private var lastNotificationText: String? = null

    override fun onCreate() {
        super.onCreate()
        store = DeviceStore.get(this)
        Collector.init(this)
        // A service started with startForegroundService must call startForeground soon after, so
        // this happens before any collection work.
        startForegroundWithType(buildNotification(getString(R.string.notif_starting)))
        lifecycleScope.launch {
            Collector.stats.collectLatest { stats ->
                val active = Collector.readings.value.values.count { it.status == Reading.Status.OK }
                // The error takes precedence over queue depth. For example, 3 OK readings with
                // queueDepth 2 select the queued plural, formatted with 3 and 2.
                val text = when {
                    stats.scanError != null -> getString(R.string.notif_problem, stats.scanError)
                    stats.queueDepth > 0 -> resources.getQuantityString(
                        R.plurals.notif_collecting_queued, active, active, stats.queueDepth)
                    else -> resources.getQuantityString(R.plurals.notif_collecting, active, active)
                }
                if (text != lastNotificationText) {
                    lastNotificationText = text
                    notify(buildNotification(text))
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The flag is cleared before stopping, and START_NOT_STICKY keeps the system from
        // recreating the service after the stop.
        if (intent?.action == ACTION_STOP) {
            store.collectEnabled = false
            Collector.stop()
            stopSelf()
            return START_NOT_STICKY
        }
        store.collectEnabled = true
        // A non-null result is an error message, which is shown directly; lastNotificationText is
        // not updated, so the next changed stats text replaces it.
        Collector.start(false)?.let {
            notify(buildNotification(getString(R.string.notif_problem, it)))
        }
        return START_STICKY
    }

    override fun onDestroy() {
        Collector.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    private fun startForegroundWithType(notification: Notification) {
        // Android 14 and later require a declared type; older versions receive 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private fun notify(notification: Notification) {
        // On Android 13 and later, an update is skipped silently if notification permission has
        // not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        try {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
        } catch (err: SecurityException) {
            Log.w(TAG, "could not post notification", err)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents separate, and
        // FLAG_UPDATE_CURRENT refreshes them each time the notification is rebuilt.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, ScanService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // setOnlyAlertOnce and low priority keep the frequent text updates from alerting again.
        return NotificationCompat.Builder(this, TwelveVApp.CHANNEL_COLLECTING)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_battery)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(open)
            .addAction(0, getString(R.string.notif_stop), stopIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val TAG = "ScanService"
        private const val NOTIFICATION_ID = 1
        const val ACTION_STOP = "cloud.fenrevex.twelvev.STOP_COLLECTING"

        fun start(context: Context) {
            val intent = Intent(context, ScanService::class.java)
            // startForegroundService exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            // Sends ACTION_STOP through startService instead of calling stopService, so
            // onStartCommand also clears the persisted collect flag.
            context.startService(Intent(context, ScanService::class.java).setAction(ACTION_STOP))
        }
    }
}
