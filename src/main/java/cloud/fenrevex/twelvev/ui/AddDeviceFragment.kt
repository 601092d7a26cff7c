/*
 * Shows the devices the Collector has discovered as a list that is re-sorted on every emission of
 * its readings flow, and shows scan progress or error text from its stats flow. Both flows are
 * collected only while the view is at least STARTED, and collection restarts when the view starts
 * again. Each row's click passes its reading to DeviceKeyDialog, whose completion callback asks
 * Collector to refresh registry metadata and rebinds the rows. Rows look up the stored device by
 * MAC to tell a device with a saved key from one that still needs one.
 */
package cloud.fenrevex.twelvev.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.databinding.FragmentAddDeviceBinding
import cloud.fenrevex.twelvev.databinding.ItemDiscoveredBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Lists the devices the [Collector] has discovered, with their current status.
 * Tapping one opens [DeviceKeyDialog] for it; afterwards the registry metadata
 * is refreshed and the rows rebound.
 */
class AddDeviceFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws a NullPointerException.
     */
    private var _binding: FragmentAddDeviceBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: DiscoveredAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAddDeviceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = DiscoveredAdapter { reading ->
            DeviceKeyDialog.show(this, reading.mac, reading.modelName) {
                Collector.refreshRegistryMetadata()
                // A saved key changes the row's state though the reading stays the same.
                adapter.notifyDataSetChanged()
            }
        }
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = adapter

        // The sort key is a Boolean, and false orders before true, so non-OK readings come first:
        // an OK device at -40 follows a KEY_MISMATCH device at -80.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                Collector.readings.collectLatest { byId ->
                    adapter.submitList(
                        byId.values.sortedWith(
                            // Devices with an OK status sort last; within each
                            // group the strongest signal comes first.
                            compareBy<Reading> { it.status == Reading.Status.OK }
                                .thenByDescending { it.rssi }
                        )
                    )
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // An empty string clears the label when there is no error and no scan is running.
                Collector.stats.collectLatest { s ->
                    // A scan error takes precedence over the scanning indicator.
                    binding.scanState.text = s.scanError
                        ?: (if (s.scanning) getString(R.string.add_scanning) else "")
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here keeps the fragment from holding the destroyed view hierarchy
        // while it sits on the back stack.
        _binding = null
    }

    class DiscoveredAdapter(
        private val onClick: (Reading) -> Unit,
    ) : ListAdapter<Reading, DiscoveredAdapter.Holder>(DIFF) {

        class Holder(val binding: ItemDiscoveredBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val b = ItemDiscoveredBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return Holder(b)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val r = getItem(position)
            val b = holder.binding
            val ctx = b.root.context
            // Null when the store has no entry for this MAC; hasKey is then false.
            val dev = DeviceStore.get(ctx).device(r.mac)

            // Falls back from label to model name to the model ID as four lowercase hex digits, so
            // modelId 26 becomes "001a".
            b.name.text = when {
                r.label != null -> r.label
                r.modelName != null -> r.modelName
                else -> ctx.getString(R.string.unknown_device_fmt, "%04x".format(r.modelId))
            }
            b.mac.text = ctx.getString(
                R.string.discovered_subtitle_fmt,
                r.mac, r.rssi, ReadingPresenter.signalWord(r.rssi)
            )

            val hasKey = dev?.keyHex != null
            // Branch order matters: reading statuses are checked first, so the saved-key test only
            // decides between waiting and needs-key for the remaining statuses.
            val (text, color) = when {
                r.status == Reading.Status.OK ->
                    R.string.discovered_ok to R.color.good
                r.status == Reading.Status.KEY_MISMATCH ->
                    R.string.discovered_wrong_key to R.color.crit
                r.status == Reading.Status.UNSUPPORTED ->
                    R.string.discovered_unsupported to R.color.warn
                hasKey ->
                    R.string.discovered_waiting to R.color.text_secondary
                else ->
                    R.string.discovered_needs_key to R.color.accent
            }
            b.state.setText(text)
            b.state.setTextColor(ContextCompat.getColor(ctx, color))

            // Rebinding replaces the listener, so a click always delivers the reading currently
            // bound to this row.
            b.root.setOnClickListener { onClick(r) }
        }

        companion object {
            private val DIFF = object : DiffUtil.ItemCallback<Reading>() {
                // Rows are matched by MAC. Only status, label and RSSI count as content changes,
                // so a reading that differs in other fields alone is not rebound.
                override fun areItemsTheSame(old: Reading, new: Reading) = old.mac == new.mac
                override fun areContentsTheSame(old: Reading, new: Reading) =
                    old.status == new.status && old.label == new.label && old.rssi == new.rssi
            }
        }
    }
}
