/*
 * Binds a fixed list of live channels to rows that show a name and a logo, with TV focus handling
 * and a click callback that receives the row's channel.
 */
package com.dratatix.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.databinding.ItemChannelBinding

/** List adapter for live channels: name and logo per row. */
class ChannelAdapter(
    private val items: List<LiveChannel>,
    private val onClick: (LiveChannel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.Holder>() {

    class Holder(val binding: ItemChannelBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.channelName.text = item.name

        /**
         * Runs on every bind, so a recycled row requests the logo of its new channel.
         */
        ImageLoader.loadInto(holder.binding.channelLogo, item.iconUrl)

        holder.binding.root.applyTvFocus()
        /**
         * The listener is replaced on each bind, so a recycled row reports the channel now at its
         * position, not the one it showed before.
         */
        holder.binding.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
