package cloud.fenrevex.twelvev.data

import android.content.Context
import android.util.Log
import cloud.fenrevex.twelvev.ble.BlePermissions
import cloud.fenrevex.twelvev.ble.VictronDecoder
import cloud.fenrevex.twelvev.ble.VictronScanner
import cloud.fenrevex.twelvev.net.PhoneStatus
import cloud.fenrevex.twelvev.net.Uploader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Process-wide collector. Owns the BLE scanner, the upload worker and the
 * app-wide [StateFlow]s the UI observes.
 */
object Collector {

    private const val TAG = "Collector"

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the upload loop or later
     * queue writes.
     */
    private val scope = CoroutineScope(SupervisorJob())

    private lateinit var appContext: Context
    internal lateinit var store: DeviceStore
    internal lateinit var queue: SampleQueue
    private lateinit var uploader: Uploader
    private lateinit var scanner: VictronScanner

    private var initialised = false

    private val _readings = MutableStateFlow<Map<String, Reading>>(emptyMap())
    /** Latest decoded reading per device MAC. */
    val readings: StateFlow<Map<String, Reading>> = _readings.asStateFlow()

    private val _stats = MutableStateFlow(Stats())
    /** App-wide counters + status for the overview header. */
    val stats: StateFlow<Stats> = _stats.asStateFlow()

    /** When a reading was last put on the queue, per device. */
    private val lastQueuedAt = HashMap<String, Long>()
    private val lastNonce = HashMap<String, Int>()

    private var uploadJob: Job? = null

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    /** Idempotent. */
    @Synchronized
    fun init(context: Context) {
        // Later calls are ignored, including ones with a different context. Every lateinit field
        // is assigned before the flag is set.
        if (initialised) return
        appContext = context.applicationContext
        store = DeviceStore.get(appContext)
        queue = SampleQueue(appContext)
        uploader = Uploader(store, queue)
        scanner = VictronScanner(appContext)
        scanner.onFailure = { reason -> _stats.update { it.copy(scanning = false, scanError = reason) } }
        initialised = true

        // Show queue depth from the very start, before any scanning is enabled.
        scope.launch { refreshQueueDepth() }
    }

    /**
     * Checking initialised first avoids touching the uninitialised scanner before init.
     */
    val isScanning: Boolean get() = initialised && scanner.isScanning

    /**
     * Start collecting. Returns a human-readable reason on failure,
     * null on success.
     */
    fun start(lowLatency: Boolean = false): String? {
        check(initialised) { "Collector.init() must be called first" }

        // A permission problem is reported without starting the scanner or the upload loop.
        BlePermissions.explain(appContext)?.let { reason ->
            _stats.update { it.copy(scanning = false, scanError = reason) }
            return reason
        }

        val err = scanner.start(::onAdvertisement, lowLatency)
        _stats.update { it.copy(scanning = err == null, scanError = err) }
        // A scanner failure also leaves the upload loop unstarted, so already queued samples wait
        // until a later successful start.
        if (err != null) return err

        startUploadLoop()
        return null
    }

    fun stop() {
        if (!initialised) return
        scanner.stop()
        uploadJob?.cancel()
        uploadJob = null
        _stats.update { it.copy(scanning = false) }
    }

    // ---------------------------------------------------------------------
    // Upload loop
    // ---------------------------------------------------------------------

    private fun startUploadLoop() {
        // Calling start again while the loop runs does not launch a second uploader. It only
        // restarts after stop has cancelled the job.
        if (uploadJob?.isActive == true) return
        uploadJob = scope.launch {
            // Beat once immediately, then flush every upload period.
            sendHeartbeat()
            while (true) {
                // The period is read again on every pass, so a changed setting takes effect after
                // the current wait ends. The first flush comes one full period after start.
                delay(store.uploadPeriodSec * 1_000L)
                flushNow()
            }
        }
    }

    /** Upload immediately. */
    suspend fun flushNow(): Uploader.Result {
        val result = uploader.flush()
        _stats.update { it.copy(
            queueDepth = result.remaining,
            lastUploadAt = System.currentTimeMillis(),
            lastUploadOk = result.ok,
            lastUploadMessage = result.message,
        ) }
        // Each flush is followed by a heartbeat, so the heartbeat carries the depth left over
        // after the upload.
        sendHeartbeat()
        return result
    }

    internal suspend fun sendHeartbeat() {
        if (!initialised) return
        try {
            val body = PhoneStatus.heartbeatJson(
                context = appContext,
                queueDepth = queue.depth(),
                scanning = scanner.isScanning,
                devicesHeard = _readings.value.values.count { it.status == Reading.Status.OK },
                uploadPeriodSec = store.uploadPeriodSec,
                note = _stats.value.scanError,
            )
            val ok = uploader.sendHeartbeat(body)
            _stats.update { it.copy(
                lastHeartbeatAt = System.currentTimeMillis(),
                lastHeartbeatOk = ok,
            ) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception is logged and marked failed here so it does not end the upload
            // loop that calls this; a cancellation still ends the caller's coroutine.
            Log.w(TAG, "heartbeat failed", e)
            _stats.update { it.copy(lastHeartbeatOk = false) }
        }
    }

    // ---------------------------------------------------------------------
    // Scanner callback
    // ---------------------------------------------------------------------

    private fun onAdvertisement(mac: String, rssi: Int, adv: ByteArray) {
        val now = System.currentTimeMillis()
        val key = store.keyFor(mac)
        val parsed = VictronDecoder.decode(adv, key)
        val reading = Reading.from(
            mac = mac,
            rssi = rssi,
            timestamp = now,
            label = store.labelFor(mac),
            result = parsed,
        ) ?: return

        _stats.update { it.copy(advertisements = it.advertisements + 1) }

        // Live display: always take the newest reading, even a dud one.
        _readings.value = _readings.value + (mac to reading)

        // Queueing rules. Only real data with a fresh nonce is worth uploading,
        // and we additionally rate-limit per device to sample-period.
        if (!reading.isUploadable) return
        // Only the newest nonce is remembered per MAC, so a repeated advert is skipped but an
        // older nonce coming back after a newer one is treated as fresh.
        if (lastNonce[mac] == reading.nonce) return
        // The nonce is recorded before the rate limit check, so a reading dropped by the sample
        // period still uses up its nonce.
        lastNonce[mac] = reading.nonce

        // A device seen for the first time has no entry, so it counts from 0 and always passes.
        // With a 10 s sample period, an advert 4 s after the last queued one is dropped, and one
        // 12 s after is queued.
        val since = now - (lastQueuedAt[mac] ?: 0L)
        if (since < store.samplePeriodSec * 1_000L) return
        lastQueuedAt[mac] = now

        // The queue write runs off the scanner callback. The queued counter and depth update only
        // after the add completes.
        scope.launch {
            queue.add(reading)
            _stats.update { it.copy(queued = it.queued + 1, queueDepth = queue.depth()) }
        }
    }

    internal suspend fun refreshQueueDepth() {
        try {
            _stats.update { it.copy(queueDepth = queue.depth()) }
        } catch (e: Exception) {
            Log.w(TAG, "could not read queue depth", e)
        }
    }

    /** Drop a device's live reading. */
    fun forget(mac: String) {
        // Only this method uppercases the MAC, so it matches only readings and maps whose keys are
        // already uppercase.
        val m = mac.uppercase()
        _readings.value = _readings.value - m
        lastQueuedAt.remove(m)
        lastNonce.remove(m)
    }

    /** Re-label live readings without waiting for an advert. */
    fun refreshRegistryMetadata() {
        if (!initialised) return
        _readings.value = _readings.value.mapValues { (mac, r) ->
            r.copy(label = store.labelFor(mac))
        }
    }

    /**
     * Returns 0 before init instead of touching the unassigned queue.
     */
    suspend fun queueDepth(): Int = if (initialised) queue.depth() else 0

    suspend fun clearQueue() {
        if (!initialised) return
        queue.clear()
        _stats.update { it.copy(queueDepth = 0) }
    }

    data class Stats(
        val scanning: Boolean = false,
        val advertisements: Long = 0,
        val queued: Long = 0,
        val queueDepth: Int = 0,
        val lastUploadAt: Long? = null,
        val lastUploadMessage: String? = null,
        val lastUploadOk: Boolean = true,
        val lastHeartbeatAt: Long? = null,
        val lastHeartbeatOk: Boolean = true,
        val scanError: String? = null,
    )
}
