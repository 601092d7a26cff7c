/*
 * Boots the app as a fresh process and checks what the first screen shows and how the bottom bar
 * moves between screens. The start test expects the collecting notification channel at low
 * importance, an empty upload queue, and the devices screen with its empty view. The tab test
 * visits each tab in turn and expects the matching fragment in the container with one of its own
 * views present.
 */
package cloud.fenrevex.twelvev

import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.ui.AddDeviceFragment
import cloud.fenrevex.twelvev.ui.DevicesFragment
import cloud.fenrevex.twelvev.ui.DiagnosticsFragment
import cloud.fenrevex.twelvev.ui.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest : AppTestBase() {

    @Test
    fun startCreatesCollectorAndChannelAndOpensOnDevices() {
        val activity = launch().get()
        val channel = app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(TwelveVApp.CHANNEL_COLLECTING)
        assertEquals("Collecting", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        // queueDepth is a suspend call, so runBlocking waits for the count before comparing.
        assertEquals(0, runBlocking { Collector.queueDepth() })
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is DevicesFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty)!!.visibility)
    }

    @Test
    fun bottomBarSwitchesScreens() {
        val activity = launch().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        val tabs = listOf(
            Triple(R.id.tab_add, AddDeviceFragment::class.java, R.id.scan_state),
            Triple(R.id.tab_settings, SettingsFragment::class.java, R.id.server_url),
            Triple(R.id.tab_diagnostics, DiagnosticsFragment::class.java, R.id.report),
            Triple(R.id.tab_devices, DevicesFragment::class.java, R.id.swipe),
        )
        for ((tab, type, view) in tabs) {
            nav.selectedItemId = tab
            // Tab changes commit fragment transactions on the main looper, which must run before
            // the container is checked.
            idle()
            assertTrue(type.isInstance(activity.supportFragmentManager.findFragmentById(R.id.container)))
            assertNotNull(activity.findViewById<View>(view))
        }
        // After ending on the devices tab, the diagnostics report must be gone from the hierarchy,
        // not just hidden.
        assertTrue(activity.findViewById<TextView>(R.id.report) == null)
    }
}
