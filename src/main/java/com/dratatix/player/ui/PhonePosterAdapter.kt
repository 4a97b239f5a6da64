/*
 * Fills RecyclerView cards from a fixed PhonePoster list, passing the tapped item to the onClick
 * callback. Holder finds the poster image, title and rating views once per inflated card. Each
 * bind then loads the image by URL, sets the title, and shows or hides the rating label.
 */
package com.dratatix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dratatix.player.R
import com.dratatix.player.data.Ratings

/** Adapter de la galería de cards: póster, título y rating. */
class PhonePosterAdapter(
    private val items: List<PhonePoster>,
    private val onClick: (PhonePoster) -> Unit
) : RecyclerView.Adapter<PhonePosterAdapter.Holder>() {

    class Holder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.posterImage)
        val title: TextView = view.findViewById(R.id.posterTitle)
        val rating: TextView = view.findViewById(R.id.posterRating)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_poster_phone, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        ImageLoader.loadInto(holder.image, item.imageUrl)
        holder.title.text = item.title
        val rate = Ratings.display(item.rating)
        // Both branches set visibility because recycled holders keep the state of their previous
        // item; a card without a rating would otherwise show a stale label.
        if (rate != null) {
            holder.rating.visibility = View.VISIBLE
            holder.rating.text = "★ $rate"
        } else holder.rating.visibility = View.GONE
        // The listener is replaced on every bind, so it always captures the item at this position.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
