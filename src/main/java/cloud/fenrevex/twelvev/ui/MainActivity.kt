/*
 * Hosts the bottom-navigation screen, swapping one new tab fragment at a time into the container,
 * and decides where BLE scanning runs. onCreate initialises Collector, wires the tab listener,
 * selects the devices tab on a fresh launch only, and schedules upload work. Scanning is started
 * from onResume, after any permission result, or through requestScanPermissions.
 * startScanningIfPossible picks ScanService when live collection is on, and otherwise the UI-bound
 * Collector scan, which onPause stops.
 */
package cloud.fenrevex.twelvev.ui

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.ble.BlePermissions
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.databinding.ActivityMainBinding
import cloud.fenrevex.twelvev.net.UploadWorker
import cloud.fenrevex.twelvev.svc.ScanService

class MainActivity : AppCompatActivity() {

    /**
     * Only the fragment currently in the container gets this call, after the permission dialog
     * closes.
     */
    interface PermissionAware {
        fun onPermissionsChanged()
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var store: DeviceStore

    /**
     * Registered as a field initializer because a launcher must be registered before the activity
     * starts. The callback runs whatever the user answered, since startScanningIfPossible
     * re-checks canScan itself.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { startScanningIfPossible(); notifyFragmentsOfPermissionChange() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = DeviceStore.get(this)

        Collector.init(this)

        // Each selection builds a fresh fragment; any id other than the three listed falls through
        // to DiagnosticsFragment, and returning true marks the item selected.
        binding.bottomNav.setOnItemSelectedListener { item ->
            val fragment: Fragment = when (item.itemId) {
                R.id.tab_devices -> DevicesFragment()
                R.id.tab_add -> AddDeviceFragment()
                R.id.tab_settings -> SettingsFragment()
                else -> DiagnosticsFragment()
            }
            show(fragment)
            true
        }
        // After recreation the fragment manager restores the shown fragment, and setting the item
        // here would fire the listener and replace it.
        if (savedInstanceState == null) {
            binding.bottomNav.selectedItemId = R.id.tab_devices
        }

        UploadWorker.schedule(this)
    }

    override fun onResume() {
        super.onResume()
        startScanningIfPossible()
    }

    override fun onPause() {
        super.onPause()
        // With live collection on, scanning is left to ScanService; otherwise the
        // scan is tied to the screen, so stop it here.
        if (!store.collectEnabled) Collector.stop()
    }

    /**
     * Uses replace, not add, so the container holds one tab fragment;
     * notifyFragmentsOfPermissionChange relies on that.
     */
    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commit()
    }

    /** Request whatever BLE + notification permissions are missing; if none are, start
     *  scanning right away. Called when the user switches live collection on. */
    fun requestScanPermissions() {
        // The notification permission is added only when notificationPermission returns one that
        // isn't yet granted; a null adds nothing.
        val needed = buildList {
            addAll(BlePermissions.missing(this@MainActivity))
            BlePermissions.notificationPermission()
                ?.takeIf { !BlePermissions.granted(this@MainActivity, it) }
                ?.let { add(it) }
        }
        if (needed.isEmpty()) startScanningIfPossible()
        else permissionLauncher.launch(needed.toTypedArray())
    }

    /** Start the foreground ScanService when live collection is on, otherwise a
     *  collector scan that lives with the UI. */
    fun startScanningIfPossible() {
        // Returns quietly without scan permissions; since onResume and every permission result
        // call this again, the scan is retried then.
        if (!BlePermissions.canScan(this)) return
        if (store.collectEnabled) ScanService.start(this) else Collector.start(true)
    }

    private fun notifyFragmentsOfPermissionChange() {
        val cur = supportFragmentManager.findFragmentById(R.id.container)
        if (cur is PermissionAware) {
            cur.onPermissionsChanged()
        }
    }
}
