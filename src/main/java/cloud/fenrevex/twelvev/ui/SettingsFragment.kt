/*
 * Edits the settings held in DeviceStore. Fields are filled from the store when the view is
 * created and written back by save(), which then reschedules uploads. "Upload now" saves silently,
 * runs Collector.flushNow in the view's lifecycle scope and toasts the result message. The collect
 * switch writes collectEnabled at once and starts or stops ScanService. The binding exists only
 * between onCreateView and onDestroyView.
 */
package cloud.fenrevex.twelvev.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.databinding.FragmentSettingsBinding
import cloud.fenrevex.twelvev.net.UploadWorker
import cloud.fenrevex.twelvev.svc.ScanService
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if used outside the view's lifetime. The upload coroutine uses the view lifecycle
     * scope, which is cancelled when the view is destroyed.
     */
    private val binding get() = _binding!!
    private lateinit var store: DeviceStore

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        store = DeviceStore.get(requireContext())
        binding.serverUrl.setText(store.serverUrl)
        binding.token.setText(store.ingestToken)
        binding.samplePeriod.setText(store.samplePeriodSec.toString())
        binding.uploadPeriod.setText(store.uploadPeriodSec.toString())
        binding.collect.isChecked = store.collectEnabled
        binding.metered.isChecked = store.uploadOnMetered

        binding.save.setOnClickListener { save() }
        binding.uploadNow.setOnClickListener {
            // Saves first so the flush uses the URL and token as currently typed, without the
            // "saved" toast; a URL that save rejects stops the upload.
            if (!save(silent = true)) return@setOnClickListener
            // Disabled while the flush runs so repeated taps can't start overlapping uploads, and
            // enabled again once the result arrives.
            binding.uploadNow.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                val result = Collector.flushNow()
                binding.uploadNow.isEnabled = true
                Toast.makeText(requireContext(), result.message, Toast.LENGTH_LONG).show()
            }
        }

        // Attached after isChecked was set from the store, so loading the stored value doesn't
        // fire it.
        binding.collect.setOnCheckedChangeListener { _, on ->
            store.collectEnabled = on
            if (on) {
                // Same start MainActivity uses: only missing permissions are requested,
                // so this covers "switched collection on".
                (activity as? MainActivity)?.requestScanPermissions()
                ScanService.start(requireContext())
            } else {
                ScanService.stop(requireContext())
            }
        }
    }

    private fun save(silent: Boolean = false): Boolean {
        val url = binding.serverUrl.text.toString().trim()
        if (url.isNotEmpty() && !(url.startsWith("http://") || url.startsWith("https://"))) {
            binding.serverUrl.error = "Must start with https://"
            return false
        }
        // An http URL is still saved; it only triggers the warning.
        if (url.startsWith("http://")) {
            Toast.makeText(requireContext(), "Warning: http:// sends your ingest token unencrypted.",
                Toast.LENGTH_LONG).show()
        }
        store.serverUrl = url
        store.ingestToken = binding.token.text.toString().trim()
        // Empty or non-numeric text leaves the stored period unchanged; for example, "abc" keeps
        // the previous value.
        binding.samplePeriod.text.toString().toIntOrNull()?.let { store.samplePeriodSec = it }
        binding.uploadPeriod.text.toString().toIntOrNull()?.let { store.uploadPeriodSec = it }
        store.uploadOnMetered = binding.metered.isChecked
        // Runs after the store holds the new values, on every successful save.
        UploadWorker.schedule(requireContext())
        // Rewrites the fields from the store, so unparseable text reverts to the number actually
        // kept.
        binding.samplePeriod.setText(store.samplePeriodSec.toString())
        binding.uploadPeriod.setText(store.uploadPeriodSec.toString())
        if (!silent) Toast.makeText(requireContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the fragment doesn't hold on to the destroyed view hierarchy.
        _binding = null
    }
}
