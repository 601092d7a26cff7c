/*
 * Drives the Settings tab of MainActivity in Robolectric and checks what reaches DeviceStore,
 * WorkManager and the started services. Saving validates the URL, trims the token and clamps both
 * periods. It then writes the clamped values back into the fields and re-enqueues the upload work
 * with a network constraint taken from the metered switch. Upload now saves without the "Settings
 * saved" toast, sends the queue and then a heartbeat, and keeps its button disabled until done.
 * The collect switch stores its state and either starts ScanService or sends it ACTION_STOP.
 */
package cloud.fenrevex.twelvev

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.work.NetworkType
import androidx.work.WorkManager
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.svc.ScanService
import cloud.fenrevex.twelvev.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTestBase() {

    private val store get() = DeviceStore.get(app)

    /**
     * Switches to the settings tab and idles the main looper so the tab's views exist before any
     * findViewById.
     */
    private fun settings(): MainActivity = launch().get().also {
        it.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.tab_settings
        idle()
    }

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)!!

    @Test
    fun saveChecksTheUrlAndStoresClampedSettings() {
        val activity = settings()
        // With nothing saved yet, the fields show the defaults: the example URL, a 30 s sample
        // period, a 120 s upload period and metered uploads allowed.
        assertEquals("https://ingest.example/12v", activity.field(R.id.server_url).text.toString())
        assertEquals("30", activity.field(R.id.sample_period).text.toString())
        assertEquals("120", activity.field(R.id.upload_period).text.toString())
        assertTrue(activity.findViewById<CompoundButton>(R.id.metered)!!.isChecked)

        activity.field(R.id.server_url).setText("ftp://example.org")
        activity.findViewById<View>(R.id.save)!!.performClick()
        assertEquals("Must start with https://", activity.field(R.id.server_url).error)
        assertEquals("https://ingest.example/12v", store.serverUrl)

        // Trailing slash, padded token and out-of-range periods: saving strips the slash, trims
        // the token and clamps 0 up to 1 and 99999 down to 86400.
        activity.field(R.id.server_url).setText("http://127.0.0.1:9/12v/")
        activity.field(R.id.token).setText(" secret ")
        activity.field(R.id.sample_period).setText("0")
        activity.field(R.id.upload_period).setText("99999")
        activity.findViewById<CompoundButton>(R.id.metered)!!.isChecked = false
        activity.findViewById<View>(R.id.save)!!.performClick()
        assertTrue(ShadowToast.showedToast("Warning: http:// sends your ingest token unencrypted."))
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        assertEquals("http://127.0.0.1:9/12v", store.serverUrl)
        assertEquals("secret", store.ingestToken)
        assertEquals(1, store.samplePeriodSec)
        assertEquals(86400, store.uploadPeriodSec)
        assertFalse(store.uploadOnMetered)
        assertEquals("1", activity.field(R.id.sample_period).text.toString())
        assertEquals("86400", activity.field(R.id.upload_period).text.toString())
        // The unique work is re-enqueued asynchronously, so the looper is idled before WorkManager
        // is queried.
        idle()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("12v-upload").get().single()
        // Turning off the metered switch makes the work require an UNMETERED network.
        assertEquals(NetworkType.UNMETERED, work.constraints.requiredNetworkType)
    }

    @Test
    fun uploadNowSavesSilentlyFlushesAndToastsTheResult() {
        LocalServer().use { server ->
            val activity = settings()
            // Two queued samples make the first press send one ingest request before the
            // heartbeat.
            runBlocking { Collector.queue.addAll(listOf(sample(1), sample(2))) }
            activity.field(R.id.server_url).setText(server.url)
            activity.field(R.id.token).setText("secret")
            val button = activity.findViewById<View>(R.id.upload_now)!!
            button.performClick()
            // The button stays disabled while the upload runs, so it becoming enabled again marks
            // the end.
            waitFor("the upload") { button.isEnabled }
            assertEquals("Uploaded 2 samples", ShadowToast.getTextOfLatestToast())
            assertFalse(ShadowToast.showedToast("Settings saved"))
            assertEquals(listOf("/api/ingest", "/api/heartbeat"), server.requests.map { it.path })
            assertEquals("Bearer secret", server.requests[0].auth)
            assertEquals(0, runBlocking { Collector.queueDepth() })

            // Leaving the screen while the upload's heartbeat is on its way ends the upload quietly.
            val crashes = mutableListOf<Throwable>()
            // Exceptions from the abandoned upload would reach this thread's handler, so they are
            // captured here and the old handler is put back before asserting.
            val handler = Thread.currentThread().uncaughtExceptionHandler
            Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
            // The queue is now empty, so this press sends only a heartbeat, which becomes the
            // third request; the 300 ms delay keeps its reply pending while the screen is left.
            server.answerDelayMs = 300
            button.performClick()
            waitFor("the second heartbeat") { server.requests.size == 3 }
            activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.tab_devices
            idle()
            // Waits past the 300 ms delay so the reply lands after the tab change, then idles to
            // run any callbacks it posted.
            Thread.sleep(500)
            idle()
            Thread.currentThread().uncaughtExceptionHandler = handler
            assertEquals(emptyList<Throwable>(), crashes)
        }
    }

    @Test
    fun collectSwitchStoresTheChoiceAndStartsOrStopsTheService() {
        val activity = settings()
        val collect = activity.findViewById<CompoundButton>(R.id.collect)!!
        // The switch starts off, so the first click enables collection and starts ScanService with
        // no action.
        collect.performClick()
        assertTrue(store.collectEnabled)
        val started = shadowOf(app).nextStartedService
        assertEquals(ScanService::class.java.name, started.component!!.className)
        assertNull(started.action)
        shadowOf(app).clearStartedServices()
        // The second click stops the service by sending it ACTION_STOP as a start request, not by
        // calling stopService.
        collect.performClick()
        assertFalse(store.collectEnabled)
        assertEquals(ScanService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }
}
