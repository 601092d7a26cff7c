/*
 * Launcher, the host's part only: starts 12V in Robolectric as a phone would and prints what the
 * Devices screen shows. Run by stubs/start.sh (by name; the README's test command skips it). It
 * creates the real TwelveVApp and MainActivity, grants the runtime permissions and turns
 * Bluetooth on (the user's and the phone's part), enters the ingest server's address and token
 * on the Settings screen and presses Save and Upload now, as a user would, lets the device
 * stand-in deliver the frames of the file given, runs the main looper and prints each row.
 */
package cloud.fenrevex.twelvev.stubs

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.ble.BlePermissions
import cloud.fenrevex.twelvev.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun idle(times: Int = 1) = repeat(times) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        PhoneHost.boot(app)
        shadowOf(app).grantPermissions(*BlePermissions.required(), Manifest.permission.POST_NOTIFICATIONS)
        VictronDevices.bluetoothOn(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!

        nav.selectedItemId = R.id.tab_settings
        idle()
        activity.findViewById<EditText>(R.id.server_url)!!.setText(System.getProperty("twelvev.server"))
        activity.findViewById<EditText>(R.id.token)!!.setText(System.getProperty("twelvev.token"))
        activity.findViewById<View>(R.id.save)!!.performClick()
        val uploadNow = activity.findViewById<View>(R.id.upload_now)!!
        uploadNow.performClick()
        do idle() while (!uploadNow.isEnabled)
        println("Upload now: ${ShadowToast.getTextOfLatestToast()}")

        nav.selectedItemId = R.id.tab_devices
        idle()
        val frames = File(System.getProperty("twelvev.frames")).readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        for (line in frames) {
            val (mac, rssi, hex) = line.split(Regex("\\s+"))
            VictronDevices.advertise(app, mac, rssi.toInt(), hex)
        }
        idle(20)

        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        println("Devices screen: ${list.childCount} rows")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val texts = listOf(R.id.name, R.id.model, R.id.signal, R.id.status, R.id.primary, R.id.seen)
                .map { row.findViewById<TextView>(it)!! }
                .filter { it.visibility == View.VISIBLE && it.text.isNotBlank() }
                .joinToString("  |  ") { it.text }
            println("  $texts")
        }
    }
}
