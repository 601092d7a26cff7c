/*
 * Stand-in for the radio side: Victron devices advertising over Bluetooth LE, for the app running
 * under Robolectric, whose Bluetooth is Robolectric's shadow of BluetoothAdapter and
 * BluetoothLeScanner. It turns Bluetooth on and hands each advertisement it is given (manufacturer
 * data as the bytes after Victron's company id 0x02E1) to the scan callbacks that are registered,
 * as a ScanResult carrying them as manufacturer-specific data 737, through the scan's filters as
 * the platform would. It makes up no readings: it passes on the frames it is given.
 */
package cloud.fenrevex.twelvev.stubs

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

object VictronDevices {

    private fun adapter(context: Context) =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The phone's part: Bluetooth switched on. */
    fun bluetoothOn(context: Context) {
        shadowOf(adapter(context)).setEnabled(true)
    }

    /** One advertisement from [mac]; returns how many registered scans it reached. */
    fun advertise(context: Context, mac: String, rssi: Int, manufacturerHex: String): Int {
        val data = manufacturerHex.chunked(2).map { it.toInt(16).toByte() }
        // Advertising data: flags, then the manufacturer-specific structure (type 0xFF) with the
        // company id little-endian before the data.
        val record = byteArrayOf(2, 0x01, 0x06, (data.size + 3).toByte(), 0xFF.toByte(), 0xE1.toByte(), 0x02) +
            data.toByteArray()
        val adapter = adapter(context)
        val result = ScanResult(
            adapter.getRemoteDevice(mac.uppercase()),
            ScanRecord.parseFromBytes(record),
            rssi,
            SystemClock.elapsedRealtimeNanos(),
        )
        val scanner = adapter.bluetoothLeScanner ?: return 0
        val scans = shadowOf(scanner).activeScans
            .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
        scans.forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return scans.size
    }
}
