/*
 * Drives the collector through the stubbed Bluetooth stack and inspects the upload queue and the
 * foreground service. The tests save devices and keys in the store and shorten the sample period
 * to one second. Where a later sample has to be accepted, they sleep just past that period.
 * Background work fills the queue, so counts are awaited with waitFor before the queued JSON is
 * read.
 */
package cloud.fenrevex.twelvev

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.stubs.VictronDevices
import cloud.fenrevex.twelvev.svc.ScanService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CollectingTest : AppTestBase() {

    private val store get() = DeviceStore.get(app)

    private fun queued() = runBlocking { Collector.queue.peek(100) }

    @Test
    fun freshUploadableReadingsPastTheSamplePeriodAreQueued() {
        val mac = "AA:00:00:00:00:01"
        store.saveDevice(mac, "Shunt", SHUNT_KEY)
        store.samplePeriodSec = 1
        grantScan()
        VictronDevices.bluetoothOn(app)
        launch()
        VictronDevices.advertise(app, mac, -60, SHUNT)
        // Waiting for the first sample before sending the next three means they are judged against
        // its nonce and its time.
        waitFor("the first sample") { queued().size == 1 }
        VictronDevices.advertise(app, mac, -60, SHUNT)            // same nonce
        VictronDevices.advertise(app, mac, -60, unsupported(7))   // within the sample period
        VictronDevices.advertise(app, "AA:00:00:00:00:02", -60, SOLAR)  // needs a key
        // Just over the one-second sample period, so the next advertisement with a new nonce is
        // accepted.
        Thread.sleep(1_100)
        VictronDevices.advertise(app, mac, -60, unsupported(8))
        waitFor("the second sample") { queued().size == 2 }
        val (first, second) = queued()
        assertEquals(12.53, first.getJSONObject("fields").getDouble("voltage"), 1e-9)
        assertEquals("Shunt", first.getString("label"))
        assertEquals(9, second.getInt("recordType"))
        assertEquals(unsupported(8), second.getString("raw"))
        assertEquals(2, Collector.stats.value.queueDepth)
        // All five advertisements are counted, including the three that never reached the queue.
        assertEquals(5L, Collector.stats.value.advertisements)
    }

    @Test
    fun aNonceDroppedByTheSamplePeriodIsUsedUpAndFailedDecodesAreNotQueued() {
        val mac = "AA:00:00:00:00:01"
        store.saveDevice(mac, null, SHUNT_KEY)
        store.saveDevice("AA:00:00:00:00:02", null, SOLAR_KEY)
        store.samplePeriodSec = 1
        grantScan()
        VictronDevices.bluetoothOn(app)
        launch()
        // Trace: nonce 1 is queued, and nonce 2 arrives within the period and is dropped. After
        // the sleep, nonce 2 still counts as used, while nonce 1 differs from the last nonce, 2,
        // and is queued again. The shunt data under the solar key and the truncated advertisement
        // fail to decode and add nothing, so exactly two raw strings are expected.
        VictronDevices.advertise(app, mac, -60, unsupported(1))
        VictronDevices.advertise(app, mac, -60, unsupported(2))
        Thread.sleep(1_100)
        VictronDevices.advertise(app, mac, -60, unsupported(2))
        VictronDevices.advertise(app, mac, -60, unsupported(1))
        VictronDevices.advertise(app, "AA:00:00:00:00:02", -60, SHUNT)
        VictronDevices.advertise(app, "AA:00:00:00:00:03", -60, SHUNT.substring(0, 16))
        waitFor("two samples") { queued().size == 2 }
        // Gives any wrongly queued extra sample time to appear before the final check.
        Thread.sleep(200)
        assertEquals(listOf(unsupported(1), unsupported(1)), queued().map { it.getString("raw") })
    }

    @Test
    fun serviceCollectsInTheForegroundAndItsStopActionStops() {
        grantScan()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        VictronDevices.bluetoothOn(app)
        store.saveDevice("AA:00:00:00:00:01", null, SHUNT_KEY)
        val controller = Robolectric.buildService(ScanService::class.java).create()
        val service = controller.get()
        fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // Creating the service alone already puts it in the foreground, with a placeholder text.
        assertEquals("Starting…", text(shadowOf(service).lastForegroundNotification))

        // A start command with no action is expected to switch collecting on and start scanning.
        controller.startCommand(0, 1)
        assertTrue(store.collectEnabled)
        assertTrue(Collector.isScanning)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        idle()
        assertEquals("Hearing 0 devices", text(manager.getNotification(1)))
        VictronDevices.advertise(app, "AA:00:00:00:00:01", -60, SHUNT)
        waitFor("the queued sample") { text(manager.getNotification(1)) == "Hearing 1 device, 1 queued" }
        assertEquals(1, manager.allNotifications.size)

        val stop = manager.getNotification(1).actions.single()
        assertEquals("Stop", stop.title)
        // Replays the Stop action's pending intent into the service, which must turn collecting
        // off, stop scanning and stop the service itself.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(store.collectEnabled)
        assertFalse(Collector.isScanning)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
