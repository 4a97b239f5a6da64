/*
 * Hides the Sports live category from the settings screen with a TV-mode Xtream source. It then
 * checks that the live category list and the catch-up list both leave it out. The settings entry
 * is found by text prefix and the check row by its label, both through plain view walks, and
 * settle waits for the asynchronous lists. The hidden set holds lowercased names under the live
 * section, as the SectionVisibility assertion shows.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.SectionVisibility
import com.dratatix.player.ui.CatchUpActivity
import com.dratatix.player.ui.HiddenCategoriesActivity
import com.dratatix.player.ui.LiveActivity
import com.dratatix.player.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 35: a category hidden in the settings vanishes from live TV and catch-up. */
class HiddenCategoriesTest : JobTestBase() {

    @Test
    fun hiddenLiveCategoryVanishesFromLiveAndCatchUp() {
        xtreamSource(DeviceMode.TV)
        val settings = launch(SettingsActivity::class.java)
        val entry = settings.findViewById<LinearLayout>(R.id.settingsSections).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text.startsWith("Hidden categories") }
        }
        entry.performClick()
        val hidden = follow(settings) as HiddenCategoriesActivity
        val rows = hidden.findViewById<LinearLayout>(R.id.hiddenContainer)
        settle { checkRows(rows).any { it.first == "Sports" } }
        // The click goes to the whole row, which toggles the category.
        checkRows(rows).first { it.first == "Sports" }.second.performClick()
        assertEquals(setOf("sports"), SectionVisibility.hiddenNames(context, "live"))

        val live = launch(LiveActivity::class.java)
        val categories = live.findViewById<RecyclerView>(R.id.rbCatList)
        settle { categories.childCount > 0 }
        // Reads laid-out children, not the adapter, so only categories actually bound to views are
        // counted.
        assertEquals(listOf("News", "Kids", "Adults +18"), (0 until categories.childCount).map { (categories.getChildAt(it) as TextView).text.toString() })
        val catchUp = launch(CatchUpActivity::class.java)
        val list = catchUp.findViewById<RecyclerView>(R.id.rbCatchupRecycler)
        settle { list.childCount > 0 }
        assertEquals(2, list.adapter!!.itemCount) // News and Kids keep archived channels; Sports is gone
    }

    /** The check rows: name and row. */
    private fun checkRows(container: LinearLayout): List<Pair<String, View>> =
        (0 until container.childCount).map { container.getChildAt(it) }.mapNotNull { row ->
            row.findViewById<TextView?>(R.id.rbCheckText)?.let { it.text.toString() to row }
        }
}
