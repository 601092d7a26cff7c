package cloud.fenrevex.twelvev.net

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import cloud.fenrevex.twelvev.BuildConfig
import cloud.fenrevex.twelvev.svc.BackgroundHealth
import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * The owner's own phone health, attached to every heartbeat (battery %, charging,
 * temperature when the OS exposes it, and network). Nulls are simply omitted — a phone with
 * no thermistor shouldn't report a fake 0°C.
 */
object PhoneStatus {

    fun batteryPercent(context: Context): Int? {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        val p = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // BATTERY_PROPERTY_CAPACITY can come back as a negative or out-of-range value when
        // unsupported; anything outside 0..100 becomes null, so the field is dropped rather than
        // sent.
        return p.takeIf { it in 0..100 }
    }

    fun isCharging(context: Context): Boolean? {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        if (bm != null) return bm.isCharging
        // Passing a null receiver only reads the last sticky ACTION_BATTERY_CHANGED broadcast;
        // nothing stays registered, so there is nothing to unregister.
        val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val plugged = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        // A missing EXTRA_PLUGGED reads as -1 and unplugged as 0, so both report not charging.
        return plugged > 0
    }

    /** Phone temperature in °C. Prefers the air/ambient (thermometer) sensor when present,
     *  else the battery temperature, rounded to 0.1°C and limited to -40..100°C.
     *  Null when the OS exposes neither. */
    fun temperatureC(context: Context): Double? {
        ambientTemperatureC(context)?.let { return it }
        val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        // Int.MIN_VALUE is the sentinel for an absent extra, so a real reading can never be
        // mistaken for "missing".
        val tenthsC = sticky.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        if (tenthsC == Int.MIN_VALUE) return null   // extra missing
        val c = tenthsC / 10.0
        // The extra is in tenths of a degree: 317 gives 31.7°C.
        return limitedC(c)
    }

    /** The ambient sensor's latest value, kept by [ambientListener] once that is registered. */
    @Volatile private var ambientC: Float? = null
    private var ambientListener: SensorEventListener? = null

    @Synchronized
    private fun ambientTemperatureC(context: Context): Double? {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null
        val s = sm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) ?: return null
        // The sensor reports on change: a listener registered on first use keeps its latest
        // value, and until a first value arrives the battery reading stands in.
        if (ambientListener == null) {
            ambientListener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) { ambientC = event.values[0] }
                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }.also { sm.registerListener(it, s, SensorManager.SENSOR_DELAY_NORMAL) }
        }
        return ambientC?.let { limitedC(it.toDouble()) }
    }

    /** Rounded to 0.1 °C; a reading outside -40..100 °C is dropped as null rather than clamped. */
    private fun limitedC(c: Double): Double? = if (c in -40.0..100.0) (c * 10).roundToLong() / 10.0 else null

    /** "wifi" | "mobile" | "ethernet" | "other" | "none" | "unknown" (no connectivity service or no permission). */
    fun network(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "unknown"
        return try {
            // Returning from inside try still exits the function, so no active network, or no
            // capabilities for it, reports "none".
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "none"
            // Order sets the winner when several transports are present: wifi beats cellular,
            // which beats ethernet.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: SecurityException) {
            "unknown"
        }
    }

    /** Build the heartbeat JSON body. Volt-free — only liveness fields; `note` is an optional
     *  extra line. */
    fun heartbeatJson(
        context: Context,
        queueDepth: Int,
        scanning: Boolean,
        devicesHeard: Int,
        uploadPeriodSec: Int,
        note: String? = null,
    ): JSONObject = JSONObject().apply {
        put("ts", System.currentTimeMillis())
        put("appVersion", BuildConfig.VERSION_NAME)
        // Null values are skipped, not written as JSON null, so the server sees an absent key for
        // an unknown reading.
        batteryPercent(context)?.let { put("battery", it) }
        isCharging(context)?.let { put("charging", it) }
        put("network", network(context))
        put("queueDepth", queueDepth)
        put("scanning", scanning)
        put("devicesHeard", devicesHeard)
        put("uploadPeriodSec", uploadPeriodSec)
        put("batteryExempt", BackgroundHealth.isBatteryExempt(context))
        temperatureC(context)?.let { put("phoneTemp", it) }
        if (note != null) put("note", note)
    }
}
