/*
 * Seeds three favourites of different kinds directly in FavoritesStore, then opens the favourites
 * screen from the home pill. It checks the grouped list, opening a channel and a series, and
 * removal by long press and by star. The list mixes header rows with entry rows, so positions
 * shift as entries go: removing an entry also takes its empty group header. Assertions read both
 * the adapter count and the store.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.ui.FavoritesActivity
import com.dratatix.player.ui.HomeActivity
import com.dratatix.player.ui.PlayerActivity
import com.dratatix.player.ui.SeriesDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 21: favourites listed by kind; open plays or shows the detail; star and long press remove. */
class FavoritesTest : JobTestBase() {

    @Test
    fun favouritesListOpenAndRemove() {
        xtreamSource()
        FavoritesStore.toggle(context, FavoriteEntry("series", 2001, "Harbor Town", ""))
        FavoritesStore.toggle(context, FavoriteEntry("movie", 1001, "Night Run (2019)", ""))
        FavoritesStore.toggle(context, FavoriteEntry("live", 101, "World News", ""))
        val home = launch(HomeActivity::class.java)
        home.findViewById<View>(R.id.rbHomePillFavorites).performClick()
        val favorites = follow(home) as FavoritesActivity
        val list = favorites.findViewById<RecyclerView>(R.id.favoritesRecycler)
        // Live, Movies, Series: a header and one row each.
        assertEquals(6, list.adapter!!.itemCount)
        assertEquals("World News", row(list, 1).findViewById<TextView>(R.id.rbRowTitle).text.toString())

        // Open: the live channel plays its URL, the series opens its detail.
        row(list, 1).performClick()
        // The live row starts the player asynchronously, hence the peek before the intent is
        // consumed.
        waitUntil { shadowOf(favorites).peekNextStartedActivity() != null }
        val player = shadowOf(favorites).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("$panelUrl/live/demo/demo1234/101.ts", player.getStringExtra("player_url"))
        row(list, 5).performClick()
        assertEquals(SeriesDetailActivity::class.java.name, shadowOf(favorites).nextStartedActivity.component!!.className)

        // Remove: a long press on the movie, the star on the channel.
        row(list, 3).performLongClick()
        // The movie's header goes with it, from 6 items to 4; the channel stays at row 1.
        assertEquals(4, list.adapter!!.itemCount)
        row(list, 1).findViewById<View>(R.id.rbRowFav).performClick()
        assertEquals(listOf("series"), FavoritesStore.all(context).map { it.type })
        // Only the series group is left: its header and its one row.
        assertEquals(2, list.adapter!!.itemCount)
    }
}
