/*
 * Shows a fixed list of categories whose row root is a text view holding the category name. A
 * click hands that category back to the caller's onClick, and the list cannot change after
 * construction.
 */
package com.dratatix.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.data.XtreamCategory
import com.dratatix.player.databinding.ItemCategoryBinding

class CategoryAdapter(
    private val items: List<XtreamCategory>,
    private val onClick: (XtreamCategory) -> Unit,
) : RecyclerView.Adapter<CategoryAdapter.Holder>() {

    class Holder(val binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.root.text = item.name
        /**
         * The click handler captures the item for this position, so recycled rows report the
         * category they currently display.
         */
        holder.binding.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
