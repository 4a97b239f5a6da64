/*
 * Shows a fixed list of PosterEntry values as poster cards in a RecyclerView and passes a tapped
 * card's entry to the onClick callback. RecyclerView inflates cards in onCreateViewHolder and
 * refills them in onBindViewHolder whenever a holder is shown for a position.
 */
package com.dratatix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.databinding.ItemPosterBinding

class PosterAdapter(
    private val items: List<PosterEntry>,
    private val onClick: (PosterEntry) -> Unit,
) : RecyclerView.Adapter<PosterAdapter.Holder>() {

    class Holder(val binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        /**
         * Passing false lets RecyclerView attach the view itself; parent only supplies layout
         * params.
         */
        val binding = ItemPosterBinding.inflate(
            LayoutInflater.from(parent.context), parent, false,
        )
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.posterTitle.text = item.title
        holder.binding.posterMeta.text = item.meta
        holder.binding.posterMeta.visibility =
            if (item.meta.isBlank()) View.GONE else View.VISIBLE

        ImageLoader.loadInto(holder.binding.posterImage, item.imageUrl)
        holder.binding.root.applyTvFocus()
        // Set on every bind so a recycled holder reports the item it now shows.
        holder.binding.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
