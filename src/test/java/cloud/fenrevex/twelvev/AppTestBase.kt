package cloud.fenrevex.twelvev

import android.os.Looper
import cloud.fenrevex.twelvev.ble.BlePermissions
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.stubs.PhoneHost
import cloud.fenrevex.twelvev.ui.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app as a phone runs it: a new TwelveVApp per test, booted by the host, with the app's
 * process-wide singletons reset afterwards so that the next test starts as a new process would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    val app: TwelveVApp get() = RuntimeEnvironment.getApplication() as TwelveVApp

    @Before
    fun bootPhone() = PhoneHost.boot(app)

    @After
    fun endProcess() {
        Collector.stop()
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        field(Collector::class.java, "initialised").setBoolean(Collector, false)
        @Suppress("UNCHECKED_CAST")
        (field(Collector::class.java, "_readings").get(Collector) as MutableStateFlow<Map<*, *>>).value = emptyMap<Any, Any>()
        @Suppress("UNCHECKED_CAST")
        (field(Collector::class.java, "_stats").get(Collector) as MutableStateFlow<Collector.Stats>).value = Collector.Stats()
        (field(Collector::class.java, "lastQueuedAt").get(Collector) as HashMap<*, *>).clear()
        (field(Collector::class.java, "lastNonce").get(Collector) as HashMap<*, *>).clear()
        field(DeviceStore::class.java, "instance").set(null, null)
    }

    fun grantScan() = shadowOf(app).grantPermissions(*BlePermissions.required())

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], while background coroutines finish their work. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    companion object {
        /** Captured advertisements with their keys (the self test's cases). */
        const val SHUNT = "100289a302b040af925d09a4d89aa0128bdef48c6298a9"
        const val SHUNT_KEY = "aff4d0995b7d1e176c0c33ecb9e70dcd"
        const val SOLAR = "100242a0016207adceb37b605d7e0ee21b24df5c"
        const val SOLAR_KEY = "adeccb947395801a4dd45a2eaa44bf17"
        const val CHARGER = "100030a308f926c1b5170a0d2280335bf12d5ed083"

        /** A decoded reading, as the queue keeps it. */
        fun sample(nonce: Int, label: String? = null) = Reading(
            "AA:00:00:00:00:09", label, "SmartShunt 500A/50mV", 0xA389, 2, -60, 1_000L + nonce, nonce,
            mapOf("voltage" to 12.5), Reading.Status.OK,
        )

        /** The shunt's header with record type 0x09, which the decoder does not handle. */
        fun unsupported(nonce: Int) = "100289a309" + "%02x%02x".format(nonce and 0xFF, nonce shr 8) + SHUNT.substring(14)
    }
}
