/*
 * Builds a plain-text status report from the collector's live stats and readings plus the device
 * store's settings, and shows it in one text view. The report is rebuilt whenever the stats flow
 * emits while the view is started, on every resume, and after the upload queue is cleared. A
 * separate button runs the self test and shows a pass/fail summary in its own view. The store is
 * loaded in onViewCreated before anything can call report, and the binding is valid only between
 * onCreateView and onDestroyView.
 */
package cloud.fenrevex.twelvev.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import cloud.fenrevex.twelvev.BuildConfig
import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.ble.BlePermissions
import cloud.fenrevex.twelvev.ble.SelfTest
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.databinding.FragmentDiagnosticsBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * What the app believes about itself: scanning, devices, upload and storage state.
 */
class DiagnosticsFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; reading binding outside that window throws
     * from the non-null assertion.
     */
    private var _binding: FragmentDiagnosticsBinding? = null
    private val binding get() = _binding!!
    private lateinit var store: DeviceStore

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentDiagnosticsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        store = DeviceStore.get(requireContext())

        binding.selftest.setOnClickListener { runSelfTest() }
        binding.clearQueue.setOnClickListener {
            // Runs in the view's lifecycle scope, so it is cancelled with the view; the report is
            // rebuilt only after clearing returns, so the new queue depth is shown.
            viewLifecycleOwner.lifecycleScope.launch {
                Collector.clearQueue()
                report()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on return, so no
            // work runs in the background.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest drops a rebuild still running if a newer stats value arrives;
                // report reads the current value itself rather than the emitted one.
                Collector.stats.collectLatest { report() }
            }
        }
    }

    /**
     * Every field is read fresh on each call, so repeated calls from the flow, onResume and the
     * clear button all show the same current state.
     */
    private fun report() {
        val s = Collector.stats.value
        val readings = Collector.readings.value.values
        val devices = store.devices()
        val lines = mutableListOf<String>()

        lines += "APP"
        lines += "  version           ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})"
        lines += "  12V \u2014 a vendor.example product by Example Ltd"
        lines += ""

        lines += "SCANNING"
        lines += "  active            ${yesNo(s.scanning)}"
        lines += "  advertisements    ${s.advertisements}"
        // Optional lines appear only when a value exists, so a healthy scan shows no error or
        // blocked-by line.
        s.scanError?.let { lines += "  error             $it" }
        BlePermissions.explain(requireContext())?.let { lines += "  blocked by        $it" }
        lines += "  android           ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        lines += ""

        lines += "DEVICES"
        lines += "  registered        ${devices.size}"
        lines += "  with a key        ${devices.count { it.keyHex != null }}"
        lines += "  heard now         ${readings.size}"
        lines += "  decoding ok       ${readings.count { it.status == Reading.Status.OK }}"
        val need = readings.count { it.status == Reading.Status.NEEDS_KEY }
        if (need > 0) lines += "  need a key        $need"
        val mismatch = readings.count { it.status == Reading.Status.KEY_MISMATCH }
        if (mismatch > 0) lines += "  wrong key         $mismatch"

        val unsupported = readings.filter { it.status == Reading.Status.UNSUPPORTED }
        // Each record type is listed once. For example, two readings of type 1 and one of type 10
        // give "0x01, 0x0a".
        if (unsupported.isNotEmpty()) {
            // Record types heard that the decoder does not handle.
            lines += "  undecoded types   ${unsupported.map { "0x%02x".format(it.recordType) }.distinct().joinToString(", ")}"
        }
        lines += ""

        lines += "UPLOAD"
        lines += "  server            ${store.serverUrl}"
        lines += "  token set         ${yesNo(store.ingestToken.isNotBlank())}"
        lines += "  samples queued    ${s.queueDepth}"
        lines += "  samples recorded  ${s.queued}"
        // A null timestamp prints "never". Otherwise it prints the time of day in the default time
        // zone, with Locale.US keeping the digits ASCII.
        lines += "  last attempt      ${s.lastUploadAt?.let { clock(it) } ?: "never"}"
        s.lastUploadMessage?.let { lines += "  result            $it" }
        lines += "  sample interval   ${store.samplePeriodSec}s"
        lines += "  upload interval   ${store.uploadPeriodSec}s"
        lines += "  mobile data       ${yesNo(store.uploadOnMetered)}"
        lines += ""

        lines += "STORAGE"
        lines += "  keys encrypted    ${yesNo(store.isEncrypted)}"
        // This note appears only when keys are stored unencrypted.
        if (!store.isEncrypted) {
            lines += "  note              platform keystore unavailable; keys are in private app storage"
        }

        binding.report.text = lines.joinToString("\n")
    }

    /** Runs the built-in self test and shows each outcome. */
    private fun runSelfTest() {
        val outcomes = SelfTest.run()
        val passed = outcomes.count { it.passed }
        val sb = StringBuilder()
        // PASS requires every check to pass. For example, 5 of 6 passing prints "FAIL  5/6 checks"
        // in the crit colour. An empty result prints "PASS  0/0".
        sb.append(if (passed == outcomes.size) "PASS" else "FAIL")
        sb.append("  $passed/${outcomes.size} checks\n\n")
        for (o in outcomes) {
            sb.append(if (o.passed) "  ok    " else "  FAIL  ")
            sb.append(o.name).append("\n        ").append(o.detail).append("\n")
        }
        if (passed == outcomes.size) {
            sb.append("\nThe decoder is working on this phone. If devices still\n")
            sb.append("show no data, the cause is Bluetooth, permissions,\n")
            sb.append("Instant Readout being off, or a wrong key.")
        }
        binding.selftestResult.visibility = View.VISIBLE
        binding.selftestResult.text = sb.toString()
        binding.selftestResult.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (passed == outcomes.size) R.color.good
                else R.color.crit,
            ),
        )
    }

    private fun yesNo(b: Boolean) = if (b) "yes" else "no"
    private fun clock(ts: Long) =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ts))

    /**
     * Settings read from the store do not emit through the stats flow, so resuming refreshes them.
     */
    override fun onResume() { super.onResume(); report() }

    /**
     * Dropping the binding lets the destroyed view be collected while the fragment itself lives
     * on.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
