package cloud.fenrevex.twelvev.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

/**
 * Thin wrapper around BluetoothLeScanner that filters to Victron Instant
 * Readout advertisements and hands them, by MAC, to a listener.
 */
class VictronScanner(private val context: Context) {

    /** Called once per advertisement from a real Victron device. */
    fun interface Listener {
        fun onAdvertisement(mac: String, rssi: Int, manufacturerData: ByteArray)
    }

    /** Why the most recent scan failed, if it failed on its own. */
    @Volatile
    var lastError: String? = null
        /**
         * Cleared only by a successful start(); stop() leaves it in place.
         */
        private set

    /** Told why, when the platform ends a running scan on its own. */
    var onFailure: ((String) -> Unit)? = null

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    val isBluetoothOn: Boolean
        get() = adapter?.isEnabled == true

    var isScanning: Boolean = false
        private set

    private var listener: Listener? = null

    /**
     * Starts a filtered scan. Returns null on success, or a human-readable
     * reason it could not start.
     */
    fun start(listener: Listener, lowLatency: Boolean = false): String? {
        // A second start() while running is a no-op: it keeps the first listener and scan mode and
        // ignores lowLatency.
        if (isScanning) return null
        val adapter = adapter ?: return "This device has no Bluetooth adapter"
        if (!adapter.isEnabled) return "Bluetooth is turned off"
        val scanner = adapter.bluetoothLeScanner ?: return "Bluetooth LE is unavailable"
        // Checked after the adapter checks, so an absent or disabled adapter is reported ahead of
        // missing permission.
        if (!BlePermissions.canScan(context)) return "Bluetooth scan permission not granted"

        // Set before startScan so a result arriving straight away finds the listener; if startScan
        // throws, it stays set though isScanning remains false.
        this.listener = listener

        // The mask of 0xFF requires the first manufacturer-data byte to equal
        // PRODUCT_ADVERTISEMENT exactly, so other Victron advertisements never reach the callback.
        val filters = listOf(
            ScanFilter.Builder()
                .setManufacturerData(
                    VictronDecoder.MANUFACTURER_ID,
                    byteArrayOf(PRODUCT_ADVERTISEMENT),
                    byteArrayOf(0xFF.toByte()), // match the whole adv-type byte
                )
                .build(),
        )

        val settings = ScanSettings.Builder()
            // LOW_LATENCY while we expect a reply; BALANCED otherwise.
            .setScanMode(
                if (lowLatency) ScanSettings.SCAN_MODE_LOW_LATENCY
                else ScanSettings.SCAN_MODE_BALANCED,
            )
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()

        return try {
            scanner.startScan(filters, settings, callback)
            isScanning = true
            lastError = null
            null
        } catch (e: SecurityException) {
            // canScan() was already true, so the grant was revoked between the
            // check and the call.
            "Bluetooth scan permission denied"
        } catch (e: Exception) {
            "Could not start scanning: ${e.message}"
        }
    }

    /** Idempotent: safe to call when not scanning. */
    fun stop() {
        // The guard makes repeat calls cheap; state is cleared before stopScan, so a throwing
        // stopScan still leaves the object stopped.
        if (!isScanning) return
        isScanning = false
        listener = null
        try {
            adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (e: Exception) {
            Log.w(TAG, "stopScan failed", e)
        }
    }

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            handle(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // Only delivered when report delay > 0; we set 0, but cheap to
            // honour anyway.
            results?.forEach { handle(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            // The platform has stopped this scan, so the flag is cleared to let a later start()
            // try again instead of returning early.
            isScanning = false
            Log.e(TAG, "scan failed: ${describeFailure(errorCode)}")
            lastError = describeFailure(errorCode)
            onFailure?.invoke(describeFailure(errorCode))
        }

        // Results with no Victron manufacturer data are dropped; the MAC is upper-cased so one
        // device always maps to one key.
        private fun handle(result: ScanResult?) {
            val scan = result ?: return
            val msd = scan.scanRecord
                ?.getManufacturerSpecificData(VictronDecoder.MANUFACTURER_ID)
                ?: return
            // Reads the listener each time, so results arriving after stop() are discarded once
            // the field is null.
            listener?.onAdvertisement(
                scan.device.address.uppercase(),
                scan.rssi,
                msd,
            )
        }
    }

    private fun describeFailure(code: Int): String = when (code) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "scan already started"
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "could not register scanner"
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "scanning unsupported on this device"
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "internal Bluetooth error"
        ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "out of hardware resources"
        ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY ->
            "scanning too frequently — Android is throttling the app"
        else -> "error code $code"
    }

    companion object {
        private const val PRODUCT_ADVERTISEMENT: Byte = 0x10
        private const val TAG = "VictronScanner"
    }
}
