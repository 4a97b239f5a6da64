/*
 * Opens MainActivity with an Xtream source and reads the section cards in sectionsRow by child
 * index. The first three cards show live, movie and series counts loaded from the panel. Clicking
 * cards 0, 1, 6 and 7 must start the guide, the vod category list, the library and multiview. Card
 * 3 opens nothing and fills the empty text instead.
 */
package com.dratatix.player.jobs

import android.view.ViewGroup
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.ui.CategoryListActivity
import com.dratatix.player.ui.LibraryActivity
import com.dratatix.player.ui.MainActivity
import com.dratatix.player.ui.MultiviewActivity
import com.dratatix.player.ui.TvGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 7: the main screen's counts from the panel and its section cards. */
class MainScreenTest : JobTestBase() {

    @Test
    fun countsComeFromThePanelAndCardsOpenTheirScreens() {
        xtreamSource()
        val main = launch(MainActivity::class.java)
        val cards = main.findViewById<ViewGroup>(R.id.sectionsRow)
        fun count(i: Int) = cards.getChildAt(i).findViewById<TextView>(R.id.sectionCount).text.toString()
        // Live, movies and series of the catalogue: 6, 5 and 2.
        waitUntil { count(2) != "No items" }
        assertEquals(listOf("6 items", "5 items", "2 items"), (0..2).map(::count))

        // Each click's started intent is consumed at once, so the list keeps the same order as the
        // cards.
        val opened = listOf(0, 1, 6, 7).map { i ->
            cards.getChildAt(i).performClick()
            shadowOf(main).nextStartedActivity
        }
        assertEquals(
            listOf(TvGuideActivity::class.java, CategoryListActivity::class.java, LibraryActivity::class.java,
                MultiviewActivity::class.java).map { it.name },
            opened.map { it.component!!.className },
        )
        assertEquals("vod", opened[1].getStringExtra(CategoryListActivity.EXTRA_KIND))
        // Radio has no screen: its card shows the empty text instead.
        cards.getChildAt(3).performClick()
        assertEquals(main.getString(R.string.empty_radio), main.findViewById<TextView>(R.id.sectionEmptyText).text.toString())
    }
}
