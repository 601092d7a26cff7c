/*
 * Exercises the devices list, the problem banner, the add screen and the key dialog against the
 * stubbed Bluetooth stack. scanningApp clears the conditions the banner reports before launching,
 * so scanning starts at once. rows waits for the list's adapter to reach a count, then lays the
 * list out so its row views can be read with the text helper. Each test saves devices or keys,
 * sends advertisements and checks the screens, with idle draining the main looper after clicks and
 * tab changes.
 */
package cloud.fenrevex.twelvev

import android.Manifest
import android.app.AlertDialog as PlatformDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.stubs.VictronDevices
import cloud.fenrevex.twelvev.svc.BackgroundHealth
import cloud.fenrevex.twelvev.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DevicesTest : AppTestBase() {

    private val store get() = DeviceStore.get(app)

    private fun scanningApp(): MainActivity {
        // These four steps match the final state of the banner test, in which the banner is gone:
        // scan permission, battery exemption, notification permission and Bluetooth on.
        grantScan()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        VictronDevices.bluetoothOn(app)
        return launch().get()
    }

    /** The list's rows, once the list holds [count] readings (it diffs in the background). */
    private fun rows(activity: MainActivity, count: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        // The list diffs off the main thread, so its count is polled instead of read once.
        waitFor("$count rows") { list.adapter!!.itemCount == count }
        // RecyclerView creates child views only during layout, so without this measure and layout
        // childCount would stay zero. The 4000-pixel height has to fit every row the tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun advertisementsShowAsRowsWithKeyedOnesDecoded() {
        store.saveDevice("AA:00:00:00:00:01", "House bank", SHUNT_KEY)
        val activity = scanningApp()
        assertTrue(Collector.isScanning)
        // The address is sent in lower case, yet it still matches the device saved in upper case,
        // as the decoded House bank row below shows.
        assertEquals(1, VictronDevices.advertise(app, "aa:00:00:00:00:01", -70, SHUNT))
        VictronDevices.advertise(app, "AA:00:00:00:00:02", -50, SOLAR)
        VictronDevices.advertise(app, "AA:00:00:00:00:03", -40, CHARGER)

        val rows = rows(activity, 3)
        // Rows are expected in alphabetical order of the shown name. The unsaved charger has no
        // key, so its row shows the needs-key status.
        assertEquals(listOf("Blue Smart IP22 Charger 12/30 (1)", "BlueSolar Charger MPPT 75/15", "House bank"), rows.map { it.text(R.id.name) })
        assertEquals(app.getString(R.string.status_needs_key), rows[0].text(R.id.status))
        val shunt = rows[2]
        // With a decoded reading the status line is hidden.
        assertEquals(View.GONE, shunt.findViewById<View>(R.id.status)!!.visibility)
        assertEquals("SmartShunt 500A/50mV  ·  AA:00:00:00:00:01", shunt.text(R.id.model))
        assertEquals("ok (-70 dBm)", shunt.text(R.id.signal))
        assertEquals("50.0 %", shunt.text(R.id.primary))
        assertEquals("12.53 V  ·  0.00 A idle", shunt.text(R.id.secondary))
        assertEquals("Seen just now", shunt.text(R.id.seen))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty)!!.visibility)

        // Pull-to-refresh asks for a scan again.
        Collector.stop()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)!!
        // The swipe layout offers no public way to fire its refresh listener, so the listener is
        // read by reflection and called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(Collector.isScanning)
    }

    @Test
    fun bannerShowsTheMostPressingProblem() {
        val controller = launch()
        val activity = controller.get()
        val banner = activity.findViewById<View>(R.id.banner)!!
        val text = activity.findViewById<TextView>(R.id.banner_text)!!
        val button = activity.findViewById<Button>(R.id.banner_action)!!
        // The banner is worked out again on resume, so each step pauses and resumes the activity
        // and then drains the looper.
        fun resume() { controller.pause().resume(); idle() }

        // No permission: the explanation and a button that asks for it.
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(text.text.startsWith("Grant the Nearby devices permission"))
        assertEquals("Grant", button.text.toString())
        button.performClick()
        // The Grant button is expected to request a set of permissions that includes
        // BLUETOOTH_SCAN.
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Permission granted: battery optimisation, with a Fix button that opens its screen,
        // or the app's details screen where that can't be opened.
        grantScan()
        resume()
        assertTrue(text.text.startsWith("Android is set to put 12V to sleep"))
        assertEquals("Fix", button.text.toString())
        button.performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // checkActivities(true) makes Robolectric refuse intents that resolve to nothing. Only the
        // app details intent is given a resolver, so the battery screen becomes unavailable for
        // the next click.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(BackgroundHealth.appDetailsIntent(app),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "AppDetails" } })
        button.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Nothing in the background's way: the scan error, without a button.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        resume()
        assertEquals("Bluetooth is turned off", text.text.toString())
        assertEquals(View.GONE, button.visibility)

        VictronDevices.bluetoothOn(app)
        resume()
        // With Bluetooth on there is nothing left to report.
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun addScreenListsEveryDeviceWithItsState() {
        // Four saved addresses with one key give one state each: 01 decodes, 02 sends solar data
        // the key does not fit, 03 sends an unsupported record, and 05 sends a truncated
        // advertisement. 04 is never saved.
        store.saveDevice("AA:00:00:00:00:01", null, SHUNT_KEY)
        store.saveDevice("AA:00:00:00:00:02", null, SHUNT_KEY)
        store.saveDevice("AA:00:00:00:00:03", null, SHUNT_KEY)
        store.saveDevice("AA:00:00:00:00:05", null, SHUNT_KEY)
        val activity = scanningApp()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.tab_add
        idle()
        assertEquals("Scanning…", activity.findViewById<TextView>(R.id.scan_state)!!.text.toString())
        VictronDevices.advertise(app, "AA:00:00:00:00:01", -60, SHUNT)
        VictronDevices.advertise(app, "AA:00:00:00:00:02", -60, SOLAR)
        VictronDevices.advertise(app, "AA:00:00:00:00:03", -60, unsupported(1))
        VictronDevices.advertise(app, "AA:00:00:00:00:04", -60, CHARGER)
        VictronDevices.advertise(app, "AA:00:00:00:00:05", -60, SHUNT.substring(0, 16))

        // Each row's mac line starts with the address, so the text before the first space keys the
        // map.
        val states = rows(activity, 5).associate { row ->
            row.text(R.id.mac).substringBefore(" ") to row.findViewById<TextView>(R.id.state)!!
        }
        fun check(mac: String, text: Int, colour: Int) {
            assertEquals(app.getString(text), states.getValue(mac).text.toString())
            assertEquals(ContextCompat.getColor(app, colour), states.getValue(mac).currentTextColor)
        }
        check("AA:00:00:00:00:01", R.string.discovered_ok, R.color.good)
        check("AA:00:00:00:00:02", R.string.discovered_wrong_key, R.color.crit)
        check("AA:00:00:00:00:03", R.string.discovered_unsupported, R.color.warn)
        check("AA:00:00:00:00:04", R.string.discovered_needs_key, R.color.accent)
        check("AA:00:00:00:00:05", R.string.discovered_waiting, R.color.text_secondary)
        // The address line also carries the signal: at -60 dBm the row is expected to read strong.
        assertTrue(rows(activity, 5).any { it.text(R.id.mac) == "AA:00:00:00:00:04 · -60 dBm, strong" })

        // The platform ends the scan on its own: the screen says why.
        val scanner = app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        // The collector's scan is expected to be the only active one, and its callback receives
        // the failure directly.
        shadowOf(scanner).activeScans.single().scanCallback()!!.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        idle()
        assertEquals("internal Bluetooth error", activity.findViewById<TextView>(R.id.scan_state)!!.text.toString())
        // The failure also clears the scanning flag in the collector's stats.
        assertFalse(Collector.stats.value.scanning)
    }

    @Test
    fun keyDialogSavesChecksAndForgetsKeys() {
        val mac = "AA:00:00:00:00:01"
        val activity = scanningApp()
        VictronDevices.advertise(app, mac, -60, SHUNT)
        rows(activity, 1)[0].performClick()
        idle()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val key = dialog.findViewById<EditText>(R.id.key)!!
        // A device heard but never saved opens with an empty key and no visible neutral button.
        assertEquals("", key.text.toString())
        assertNull(dialog.getButton(PlatformDialog.BUTTON_NEUTRAL)?.takeIf { it.visibility == View.VISIBLE })

        key.setText("12345")
        dialog.getButton(PlatformDialog.BUTTON_POSITIVE).performClick()
        // The five-character key is rejected in place: the field shows an error and the dialog
        // stays open.
        assertEquals(app.getString(R.string.key_invalid), key.error)
        assertTrue(dialog.isShowing)

        // A key for another device: saved, with the warning.
        key.setText(SOLAR_KEY)
        dialog.getButton(PlatformDialog.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.key_wrong_device), ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)

        rows(activity, 1)[0].performClick()
        idle()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(SOLAR_KEY, dialog.findViewById<EditText>(R.id.key)!!.text.toString())
        dialog.findViewById<EditText>(R.id.label)!!.setText("House bank")
        // The key is entered in upper case; the OK status below shows it is still accepted for
        // decoding.
        dialog.findViewById<EditText>(R.id.key)!!.setText(SHUNT_KEY.uppercase())
        dialog.getButton(PlatformDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals("House bank", rows(activity, 1)[0].text(R.id.name))
        VictronDevices.advertise(app, mac, -60, SHUNT)
        // Checked without waiting, so the reading is expected to update as soon as advertise
        // returns.
        assertEquals(Reading.Status.OK, Collector.readings.value.getValue(mac).status)

        rows(activity, 1)[0].performClick()
        idle()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("House bank", dialog.findViewById<EditText>(R.id.label)!!.text.toString())
        // The neutral button forgets the device: the store entry and its reading go, taking the
        // last row with them and leaving the empty view.
        dialog.getButton(PlatformDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertNull(store.device(mac))
        assertTrue(Collector.readings.value.isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty)!!.visibility)
    }
}
