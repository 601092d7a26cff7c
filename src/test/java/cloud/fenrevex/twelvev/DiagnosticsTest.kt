/*
 * Opens the diagnostics tab with two samples placed straight into the queue and one keyless
 * advertisement heard. It then checks the report lines, clearing the queue, and the self test.
 */
package cloud.fenrevex.twelvev

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.stubs.VictronDevices
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticsTest : AppTestBase() {

    @Test
    fun reportFollowsTheStatsAndButtonsClearAndSelfTest() {
        grantScan()
        VictronDevices.bluetoothOn(app)
        val activity = launch().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.tab_diagnostics
        runBlocking { Collector.queue.addAll(listOf(sample(1), sample(2))) }
        VictronDevices.advertise(app, "AA:00:00:00:00:01", -60, SHUNT)
        idle()
        val report = activity.findViewById<TextView>(R.id.report)!!
        // The single advertisement from an unsaved address is expected to show as one device heard
        // and one needing a key.
        for (line in listOf("APP", "  active            yes", "  advertisements    1", "  heard now         1",
            "  need a key        1", "  server            https://ingest.example/12v", "  keys encrypted    no")) {
            assertTrue(line, line in report.text.lines())
        }

        activity.findViewById<View>(R.id.clear_queue)!!.performClick()
        // Clearing runs in the background, so the report is polled until its queued count reads
        // zero.
        waitFor("the cleared queue") { "  samples queued    0" in report.text.lines() }
        assertEquals(0, runBlocking { Collector.queueDepth() })

        activity.findViewById<View>(R.id.selftest)!!.performClick()
        val result = activity.findViewById<TextView>(R.id.selftest_result)!!
        assertEquals(View.VISIBLE, result.visibility)
        // The self test is expected to pass all seven of its checks, list one line per case, and
        // colour the result as good.
        assertTrue(result.text.startsWith("PASS  7/7 checks"))
        assertTrue("  ok    SmartShunt 500A" in result.text.lines())
        assertEquals(ContextCompat.getColor(app, R.color.good), result.currentTextColor)
    }
}
