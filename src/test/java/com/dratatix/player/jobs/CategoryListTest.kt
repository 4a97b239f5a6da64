/*
 * Opens the category list for vod and for live through its intent factory and checks the exact row
 * counts once loading ends. For movies it checks the premium badge in the title, and that a
 * category click starts the premium screen. For live it follows News into the item list and checks
 * the URL handed to the player in the player_url extra. The waits compare exact adapter counts, so
 * a change to the stub catalogue changes these numbers.
 */
package com.dratatix.player.jobs

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.ui.CategoryListActivity
import com.dratatix.player.ui.ItemListActivity
import com.dratatix.player.ui.PlayerActivity
import com.dratatix.player.ui.PremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 16: CategoryListActivity -> ItemListActivity; movies/series categories are behind the premium gate. */
class CategoryListTest : JobTestBase() {

    @Test
    fun categoryOpensItsItemsAndMovieCategoriesNeedPremium() {
        xtreamSource()
        // Movies, as the main screen opens it: All + the panel's 3 categories, badge, gate on click.
        val movies = launch(CategoryListActivity::class.java, CategoryListActivity.intent(context, "vod"))
        val movieList = movies.findViewById<RecyclerView>(R.id.listRecycler)
        // Four rows are the All entry plus three categories, so row 1 is the first real category.
        waitUntil { movieList.adapter?.itemCount == 4 }
        assertTrue(movies.findViewById<TextView>(R.id.screenTitle).text.endsWith(movies.getString(R.string.premium_vod_badge)))
        row(movieList, 1).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(movies).nextStartedActivity.component!!.className)

        // Live: All + 4 categories; News lists its 2 channels; a channel goes to the player.
        val live = launch(CategoryListActivity::class.java, CategoryListActivity.intent(context, "live"))
        val liveList = live.findViewById<RecyclerView>(R.id.listRecycler)
        waitUntil { liveList.adapter?.itemCount == 5 }
        val news = row(liveList, 1)
        // Category rows are plain TextViews here; the cast fails if the row layout gains a
        // wrapper.
        assertEquals("News", (news as TextView).text.toString())
        news.performClick()
        val items = follow(live)
        assertEquals(ItemListActivity::class.java, items.javaClass)
        assertEquals("News", items.findViewById<TextView>(R.id.screenTitle).text.toString())
        val channels = items.findViewById<RecyclerView>(R.id.listRecycler)
        waitUntil { channels.adapter?.itemCount == 2 }
        row(channels, 0).performClick()
        // The channel click is not followed, only inspected, so the player screen is never
        // created.
        val player = shadowOf(items).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("$panelUrl/live/demo/demo1234/101.ts", player.getStringExtra("player_url"))
    }
}
