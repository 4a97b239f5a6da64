/*
 * Checks the phone Movies screen reached from home: rails per category titled with their counts,
 * the hero, the poster tap and See all. headers pairs each container child with the RecyclerView
 * that follows it. rails and seeAll both build on headers, one keying rails by title and the other
 * finding a header's See all view. See all leads to ItemListActivity, which on the free plan
 * starts PremiumActivity.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.ui.ItemListActivity
import com.dratatix.player.ui.PhoneHomeActivity
import com.dratatix.player.ui.PhoneSectionActivity
import com.dratatix.player.ui.PremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 24: the phone Movies screen, a poster rail per category, "See all" and the poster tap. */
class PhoneSectionTest : JobTestBase() {

    @Test
    fun moviesShowPosterRailsPerCategory() {
        xtreamSource(DeviceMode.PHONE)
        val home = launch(PhoneHomeActivity::class.java)
        home.findViewById<View>(R.id.navMovies).performClick()
        val movies = follow(home) as PhoneSectionActivity
        settle { rails(movies).size == 3 }
        val rails = rails(movies)
        // The adult category is listed among the movie rails with its count.
        assertEquals(listOf("Action (2)", "Comedy (2)", "Adults +18 (1)"), rails.keys.toList())
        // Child 1 is the second poster in Comedy. The tap below must carry its id, 1004.
        assertEquals("Café Stories", rails.getValue("Comedy (2)").getChildAt(1).findViewById<TextView>(R.id.posterTitle).text)
        assertEquals("Night Run (2019)", movies.findViewById<TextView>(R.id.heroTitle).text.toString())

        // A poster opens the movie's detail screen.
        rails.getValue("Comedy (2)").getChildAt(1).performClick()
        assertEquals(1004L, shadowOf(movies).nextStartedActivity.getLongExtra("vod_id", 0))
        // "See all" opens the category's list, which is premium: the free plan meets the premium screen.
        seeAll(movies, "Comedy (2)").performClick()
        val list = follow(movies)
        assertEquals(ItemListActivity::class.java, list.javaClass)
        // Category id 11 is what the list receives for Comedy.
        assertEquals("11", list.intent.getStringExtra("category_id"))
        assertEquals(PremiumActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    /**
     * A child counts as a header only when the next child is a RecyclerView. The last child has no
     * successor, so it is never a header.
     */
    private fun headers(screen: PhoneSectionActivity): List<Pair<View, RecyclerView>> {
        val container = screen.findViewById<LinearLayout>(R.id.railsContainer)
        return (0 until container.childCount - 1).mapNotNull { i ->
            val rail = container.getChildAt(i + 1) as? RecyclerView ?: return@mapNotNull null
            container.getChildAt(i) to rail
        }
    }

    /**
     * A header without a railTitle view would throw here. A duplicate title keeps only the last
     * rail.
     */
    private fun rails(screen: PhoneSectionActivity): Map<String, RecyclerView> =
        headers(screen).associate { (header, rail) ->
            header.findViewById<TextView>(R.id.railTitle).text.toString() to rail
        }

    /**
     * first throws if no header carries that title.
     */
    private fun seeAll(screen: PhoneSectionActivity, title: String): View =
        headers(screen).first { it.first.findViewById<TextView>(R.id.railTitle).text == title }
            .first.findViewById(R.id.railSeeAll)
}
