package com.dratatix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.EpgNow
import com.dratatix.player.data.LiveChannel

/**
 * Vertical channel list for the phone live tab: one row per channel with a logo, the channel
 * name, the current programme, and a "now" progress bar. Programme info is applied per row
 * through [bindEpg] once it is available, and kept for rows bound later.
 */
class PhoneChannelAdapter(
    private val items: List<LiveChannel>,
    private val onClick: (LiveChannel) -> Unit,
) : RecyclerView.Adapter<PhoneChannelAdapter.Holder>() {

    /** Live holders keyed by channel id, so an async EPG result can find its row. */
    private val holders = HashMap<Long, Holder>()

    /** The last EPG given per channel id, applied again whenever its row is bound. */
    private val epgs = HashMap<Long, EpgNow>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /** The channel id this row is currently bound to (guards async EPG updates). */
        var boundStreamId: Long = 0L
        val logo: ImageView = view.findViewById(R.id.channelLogo)
        val name: TextView = view.findViewById(R.id.channelName)
        val program: TextView = view.findViewById(R.id.channelProgram)
        val progress: ProgressBar = view.findViewById(R.id.channelProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_phone, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val channel = items[position]
        // A later bind of the same id replaces this entry, so bindEpg always reaches the most
        // recently bound row.
        holders[channel.id] = holder
        holder.boundStreamId = channel.id

        ImageLoader.loadInto(holder.logo, channel.iconUrl)
        holder.name.text = channel.name
        // Hidden until the EPG for this specific channel arrives.
        holder.program.visibility = View.GONE
        holder.progress.visibility = View.GONE
        holder.itemView.setOnClickListener { onClick(channel) }
        epgs[channel.id]?.let { bindEpg(channel.id, it, System.currentTimeMillis() / 1000) }
    }

    override fun onViewRecycled(holder: Holder) {
        // Remove only if the map still points at this holder. Another holder may since have been
        // bound to the same id, and removing that entry would cut its row off from EPG updates.
        if (holders[holder.boundStreamId] === holder) holders.remove(holder.boundStreamId)
        super.onViewRecycled(holder)
    }

    override fun getItemCount() = items.size

    /**
     * Apply a resolved "now" EPG row to the bound channel's row, if it is still bound there.
     * A null/blank/unparsable result leaves the row unchanged.
     */
    fun bindEpg(streamId: Long, epg: EpgNow?, nowEpochSeconds: Long) {
        if (epg == null) return
        epgs[streamId] = epg
        val holder = holders[streamId] ?: return
        // A holder rebound to another channel without being recycled keeps its old map entry. This
        // check stops a late result from painting the wrong row.
        if (holder.boundStreamId != streamId) return
        // A programme whose progress can't be computed at this time leaves the row hidden.
        val progress = epg.progressAt(nowEpochSeconds) ?: return
        if (epg.title.isBlank()) return

        holder.program.text = epg.title
        holder.program.visibility = View.VISIBLE
        // The progress fraction is scaled to a whole percent, and toInt truncates: 0.425 becomes
        // 42.
        holder.progress.progress = (progress * 100).toInt()
        holder.progress.visibility = View.VISIBLE
    }
}
