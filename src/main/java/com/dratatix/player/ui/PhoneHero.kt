package com.dratatix.player.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dratatix.player.R
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.databinding.IncludeHeroBinding

/**
 * Renders the featured-title hero block on the phone. One instance owns the hero binding for a
 * screen and is painted from a [HeroData] (image, title, rating, meta line, My Favorite).
 */
class PhoneHero(
    private val activity: AppCompatActivity,
    private val hero: IncludeHeroBinding,
) {

    /** Paint [data] and wire More info (runs [onMoreInfo]) + My Favorite (toggles + refreshes). */
    fun bind(data: HeroData, onMoreInfo: () -> Unit) {
        // Showing the root here undoes any earlier hide() on this block.
        hero.root.visibility = View.VISIBLE
        ImageLoader.loadLargeInto(hero.heroImage, data.imageUrl)
        hero.heroTitle.text = data.title

        // No rating badge when the rating is blank or "0".
        if (data.rating.isNotBlank() && data.rating != "0") {
            hero.heroRating.visibility = View.VISIBLE
            hero.heroRating.text = data.rating
        } else {
            hero.heroRating.visibility = View.GONE
        }
        hero.heroMeta.text = data.metaText

        // Listeners are replaced on each bind, so clicks act only on the latest data.
        hero.heroMoreInfo.setOnClickListener { onMoreInfo() }
        // Paint the stored favorite state before wiring the button so the label is correct when
        // the hero first shows.
        refreshFavorite(data)
        hero.heroFavorite.setOnClickListener {
            FavoritesStore.toggle(activity, data.favoriteEntry)
            // Re-read from the store after toggling rather than flipping locally, so the label
            // matches what the store now holds.
            refreshFavorite(data)
        }
    }

    /** Hide the whole hero block. */
    fun hide() {
        hero.root.visibility = View.GONE
    }

    // Accent colour and "active" label when favorited, primary text colour otherwise.
    private fun refreshFavorite(data: HeroData) {
        val on = FavoritesStore.isFavorite(activity, data.type, data.id)
        hero.heroFavorite.setText(
            if (on) R.string.action_favorite_active else R.string.action_my_favorite,
        )
        hero.heroFavorite.setTextColor(
            ContextCompat.getColor(
                activity,
                if (on) R.color.innova_accent else R.color.innova_text_primary,
            ),
        )
    }
}
