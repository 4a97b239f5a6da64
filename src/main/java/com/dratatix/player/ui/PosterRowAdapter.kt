/*
 * Shows a fixed list of PosterEntry values as row-style poster cards, binding each with the same
 * steps as PosterAdapter but into the ItemPosterRowBinding views. RecyclerView inflates a card in
 * onCreateViewHolder and rebinds it in onBindViewHolder each time it is reused for a new position.
 */
package com.dratatix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.databinding.ItemPosterRowBinding

/** Poster row cards with the same click model as the grid adapter. */
class PosterRowAdapter(
    private val items: List<PosterEntry>,
    private val onClick: (PosterEntry) -> Unit,
) : RecyclerView.Adapter<PosterRowAdapter.Holder>() {

    class Holder(val binding: ItemPosterRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemPosterRowBinding.inflate(
            LayoutInflater.from(parent.context), parent, false,
        )
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.posterRowTitle.text = item.title
        holder.binding.posterRowMeta.text = item.meta
        holder.binding.posterRowMeta.visibility =
            if (item.meta.isBlank()) View.GONE else View.VISIBLE

        ImageLoader.loadInto(holder.binding.posterRowImage, item.imageUrl)
        holder.binding.root.applyTvFocus()
        holder.binding.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
