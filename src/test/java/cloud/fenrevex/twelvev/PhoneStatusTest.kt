/*
 * Checks the heartbeat JSON that PhoneStatus builds from battery, charging, network and
 * temperature readings, plus the counts passed in by the caller. Temperature comes from the sticky
 * battery broadcast in tenths of a degree unless an ambient thermometer has reported a value
 * within range. The steps depend on order: the battery values are set before the first heartbeat,
 * and the sensor is added and fed events afterwards.
 */
package cloud.fenrevex.twelvev

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import cloud.fenrevex.twelvev.net.PhoneStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

class PhoneStatusTest : AppTestBase() {

    @Test
    fun heartbeatCarriesBatteryChargingNetworkAndTemperature() {
        val battery = app.getSystemService(BatteryManager::class.java)!!
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 81)
        shadowOf(battery).setIsCharging(true)
        // EXTRA_TEMPERATURE is in tenths of a degree, so 317 is expected to come back as 31.7.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 317))
        var beat = PhoneStatus.heartbeatJson(app, 3, true, 2, 120, "note")
        assertEquals(81, beat.getInt("battery"))
        assertEquals(true, beat.getBoolean("charging"))
        assertEquals(31.7, beat.getDouble("phoneTemp"), 1e-9)
        assertEquals(3, beat.getInt("queueDepth"))
        assertEquals(2, beat.getInt("devicesHeard"))
        assertEquals("note", beat.getString("note"))
        assertFalse(beat.getString("network").isEmpty())

        // Where the phone has an ambient thermometer, its value wins once it has reported, within
        // the same limits as the battery's.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val ambient = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE)
        sensors.addSensor(ambient)
        // A sensor that is present but has sent no event yet leaves the battery value in place.
        assertEquals(31.7, PhoneStatus.temperatureC(app)!!, 1e-9)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ambient, floatArrayOf(23.46f)).build())
        beat = PhoneStatus.heartbeatJson(app, 0, false, 0, 120)
        // 23.46 is rounded to one decimal place, giving 23.5.
        assertEquals(23.5, beat.getDouble("phoneTemp"), 1e-9)
        // 140 °C is outside the accepted range, so the reading is ignored and temperatureC falls
        // back to the battery's 31.7.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ambient, floatArrayOf(140f)).build())
        assertEquals(31.7, PhoneStatus.temperatureC(app)!!, 1e-9)
    }
}
