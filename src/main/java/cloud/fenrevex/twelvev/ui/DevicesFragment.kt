/*
 * Shows the devices held in Collector's readings map as a sorted list, with a banner above it
 * explaining why scanning can't run. The view binding exists only between onCreateView and
 * onDestroyView. Both coroutines are tied to the view lifecycle, so they stop whenever the view
 * drops below STARTED. The banner is recomputed when the view is created, on every resume and when
 * the activity reports a permission change. Its button runs whatever action the last showBanner
 * call stored.
 */
package cloud.fenrevex.twelvev.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.ble.BlePermissions
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.databinding.FragmentDevicesBinding
import cloud.fenrevex.twelvev.svc.BackgroundHealth
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Lists the devices currently reported by [Collector], and shows a banner above the
 * list when scanning is blocked (missing permission, background health issue or a
 * scan error), with a button that leads to the fix where one exists.
 */
class DevicesFragment : Fragment(), MainActivity.PermissionAware {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views after they
     * are destroyed.
     */
    private var _binding: FragmentDevicesBinding? = null
    /**
     * Throws if read outside that window, so anything that touches binding must run only while the
     * view exists.
     */
    private val binding get() = _binding!!

    /**
     * Created in onViewCreated before either coroutine starts, because both of them use it.
     */
    private lateinit var adapter: ReadingAdapter

    /** Action run by the banner button; null when the banner has no button. */
    private var bannerAction: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentDevicesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = ReadingAdapter(::onDeviceTapped)
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = adapter

        /** Pull-to-refresh asks the activity to start scanning if it can. */
        binding.swipe.setOnRefreshListener {
            (activity as? MainActivity)?.startScanningIfPossible()
            // Cleared at once because the gesture only asks for a scan; new rows arrive later
            // through the readings flow.
            binding.swipe.isRefreshing = false
        }

        /** The banner button runs whichever action was attached when it was shown. */
        binding.bannerAction.setOnClickListener { bannerAction?.invoke() }

        /** Render the latest readings from [Collector] while the view is started. */
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels collection on stop and restarts it on start, which
            // collects the map again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest drops a render that is still running if a newer map arrives.
                Collector.readings.collectLatest { map ->
                    render(map.values.toList())
                }
            }
        }

        /** Rebind the rows in place every 5 seconds while the view is started. */
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // This loop ends only when the view leaves STARTED and the coroutine is cancelled.
                while (true) {
                    delay(5_000)
                    // Rebinds every row with its current Reading without changing the list; if
                    // itemCount is 0, nothing is redrawn.
                    adapter.notifyItemRangeChanged(0, adapter.itemCount)
                }
            }
        }

        // This call sets the banner on creation; onResume calls it again, so on first display it
        // runs twice.
        updateBanner()
    }

    /** Sort non-OK readings before OK ones, then strongest signal first. */
    private fun render(readings: List<Reading>) {
        // compareBy on a Boolean puts false before true, so non-OK readings come first. Ties go to
        // the higher rssi, so -50 sorts before -70.
        val sorted = readings.sortedWith(
            compareBy<Reading> { it.status == Reading.Status.OK }
                .thenByDescending { it.rssi }
        )
        adapter.submitList(sorted)

        // On an empty list the placeholder shows and the swipe layout is hidden, so
        // pull-to-refresh is unavailable until readings arrive.
        val empty = sorted.isEmpty()
        binding.empty.isVisible = empty
        binding.swipe.isVisible = !empty
    }

    /** Opens the key dialog for the tapped device; on change, the registry metadata
     *  is refreshed through [Collector.refreshRegistryMetadata]. */
    private fun onDeviceTapped(reading: Reading) {
        DeviceKeyDialog.show(
            this,
            reading.mac,
            reading.modelName,
            { Collector.refreshRegistryMetadata() }
        )
    }

    override fun onResume() {
        super.onResume()
        // The checks run again here because permissions or battery settings may have changed while
        // another screen was in front.
        updateBanner()
    }

    /** Called when the scan permissions may have changed. */
    override fun onPermissionsChanged() = updateBanner()

    private fun updateBanner() {
        val context: Context = requireContext()

        /** Missing permissions take precedence over every other warning below. */
        if (BlePermissions.missing(context).isNotEmpty()) {
            showBanner(
                text = BlePermissions.explain(context) ?: "Grant the scan permission.",
                buttonLabel = getString(R.string.permission_button)
            ) { (activity as? MainActivity)?.requestScanPermissions() }
            // Returning here means only one message is shown at a time, the one with the highest
            // precedence.
            return
        }

        /** Next, the first background health issue, with a fix button if it has a fix intent. */
        val issue = BackgroundHealth.issues(context).firstOrNull()
        if (issue != null) {
            /** Battery issues get the OEM autostart hint appended, if there is one. */
            val detail = issue.detail +
                if (issue.id == "battery")
                    // For a hint "H", the detail becomes detail + "\n\nH"; a null hint adds
                    // nothing.
                    BackgroundHealth.oemAutostartHint().let { if (it != null) "\n\n$it" else "" }
                else ""
            showBanner(
                text = detail,
                buttonLabel = getString(R.string.fix_button),
                action = issue.fixIntent?.let { intent -> { launchFix(intent) } }
            )
            return
        }

        /** Then service-level failures surfaced through [Collector]. */
        val error = Collector.stats.value.scanError
        if (error != null) {
            showBanner(text = error, buttonLabel = null, action = null)
        } else {
            binding.banner.isVisible = false
            // Clearing the action means a hidden button can't run a stale fix.
            bannerAction = null
        }
    }

    private fun showBanner(text: String, buttonLabel: String?, action: (() -> Unit)?) {
        binding.banner.isVisible = true
        binding.bannerText.text = text
        bannerAction = action
        // The button appears only when both a label and an action are present; the scan-error
        // banner passes neither.
        if (buttonLabel != null && action != null) {
            binding.bannerAction.isVisible = true
            binding.bannerAction.text = buttonLabel
        } else {
            binding.bannerAction.isVisible = false
        }
    }

    private fun launchFix(intent: Intent) {
        try {
            // startActivity throws if no activity can handle the intent, which sends control to
            // the fallback below.
            startActivity(intent)
        } catch (e: Exception) {
            /** Fall back to the app's own system settings screen when the fix screen
             *  can't be opened. */
            runCatching { startActivity(BackgroundHealth.appDetailsIntent(requireContext())) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is gone, so its references are dropped; the coroutines were already cancelled
        // with the view lifecycle.
        _binding = null
    }
}
