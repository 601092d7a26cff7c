/*
 * Binds Reading items to rows for a RecyclerView, and ListAdapter diffs each submitted list
 * against the previous one. Rows whose status is OK show ReadingPresenter's summary; rows with any
 * other status show a status message and a dash. Every row shows the name, the model and MAC, the
 * signal, and an age that turns the warning colour when stale. Tapping a row passes its Reading to
 * onClick.
 */
package cloud.fenrevex.twelvev.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.fenrevex.twelvev.R
import cloud.fenrevex.twelvev.data.Reading
import cloud.fenrevex.twelvev.databinding.ItemReadingBinding

class ReadingAdapter(
    private val onClick: (Reading) -> Unit,
) : ListAdapter<Reading, ReadingAdapter.Holder>(DIFF) {

    class Holder(val binding: ItemReadingBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemReadingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val reading = getItem(position)
        val b = holder.binding
        val ctx = b.root.context

        b.name.text = reading.displayName
        // Model name and MAC on one line; the model is left out when it isn't known.
        b.model.text = listOfNotNull(reading.modelName, reading.mac).joinToString("  ·  ")
        /**
         * signal_fmt receives the word from signalWord first, then the raw rssi.
         */
        b.signal.text = ctx.getString(R.string.signal_fmt,
            ReadingPresenter.signalWord(reading.rssi), reading.rssi)

        /**
         * Rows are recycled, so both branches set the visibility of status, secondary and detail
         * explicitly. Otherwise a row reused from the other branch would keep the wrong views
         * shown or hidden.
         */
        if (reading.status == Reading.Status.OK) {
            b.status.visibility = View.GONE
            val s = ReadingPresenter.summarise(reading)
            b.primary.text = s.primary
            b.secondary.text = s.secondary
            // isNotBlank also hides whitespace-only text, so a secondary of "  " leaves the line
            // gone.
            b.secondary.visibility = visibleIf(s.secondary.isNotBlank())
            b.detail.text = s.detail
            b.detail.visibility = visibleIf(s.detail.isNotBlank())
        } else {
            b.status.visibility = View.VISIBLE
            b.status.text = when (reading.status) {
                Reading.Status.NEEDS_KEY -> ctx.getString(R.string.status_needs_key)
                Reading.Status.KEY_MISMATCH -> ctx.getString(R.string.status_key_mismatch)
                Reading.Status.UNSUPPORTED -> ctx.getString(R.string.status_unsupported)
                Reading.Status.TRUNCATED -> ctx.getString(R.string.status_truncated)
                // Never reached because OK takes the branch above, but the when expression must
                // cover every enum value.
                Reading.Status.OK -> ""
            }
            b.primary.text = "—"
            b.secondary.visibility = View.GONE
            b.detail.visibility = View.GONE
        }

        val stale = ReadingPresenter.isStale(reading.timestamp)
        b.seen.text = ctx.getString(R.string.seen_fmt, ReadingPresenter.age(reading.timestamp))
        b.seen.setTextColor(
            ContextCompat.getColor(ctx, if (stale) R.color.warn else R.color.text_secondary)
        )

        /**
         * Each bind installs a new listener capturing this reading, so a recycled row never
         * reports the item it showed before.
         */
        b.root.setOnClickListener { onClick(reading) }
    }

    private fun visibleIf(cond: Boolean) = if (cond) View.VISIBLE else View.GONE

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Reading>() {
            // Identity is the MAC, so a newer Reading for the same device updates its row in
            // place; == in areContentsTheSame skips the rebind when nothing changed.
            override fun areItemsTheSame(old: Reading, new: Reading) = old.mac == new.mac
            override fun areContentsTheSame(old: Reading, new: Reading) = old == new
        }
    }
}
