/*
 * Checks the TV guide screen. It tests the groups rail, the two-hour time window label and its
 * next button, and that tapping a channel row plays that channel's live URL. It also tests
 * creating, renaming and deleting a user group, hiding a category, sorting by name, and the
 * empty-group message. Group positions shift as groups are added and removed, so each index below
 * depends on the steps before it.
 */
package com.dratatix.player.jobs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.GroupsStore
import com.dratatix.player.ui.TvGuideActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 10: the TV guide's groups, two-hour window, playing a row and managing groups. */
class TvGuideTest : JobTestBase() {

    @Test
    fun guideShowsGroupsAndWindowPlaysARowAndManagesGroups() {
        val source = xtreamSource()
        val guide = launch(TvGuideActivity::class.java)
        val groups = guide.findViewById<RecyclerView>(R.id.groupsRecycler)
        val rows = guide.findViewById<RecyclerView>(R.id.guideRecycler)
        // The panel has six channels, and the guide must finish loading before counting groups.
        waitUntil { rows.adapter?.itemCount == 6 }
        // All, History, Favorites, then the panel's four categories.
        assertEquals(7, groups.adapter!!.itemCount)
        // Integer division truncates to the hour: 10:47 becomes 10:00, so the expected window is
        // 10:00 to 12:00.
        val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        fun window(from: Long) = "${hhmm.format(Date(from))} – ${hhmm.format(Date(from + 7_200_000))}"
        val label = guide.findViewById<TextView>(R.id.guideWindowLabel)
        // substringAfter drops whatever prefix comes before the separator and compares only the
        // time range.
        assertEquals(window(hour), label.text.toString().substringAfter(" · "))
        guide.findViewById<View>(R.id.guideNextButton).performClick()
        // The next button moves the window forward by 7,200,000 ms, that is, two hours.
        assertEquals(window(hour + 7_200_000), label.text.toString().substringAfter(" · "))

        row(rows, 0).performClick()
        val player = follow(guide).findViewById<PlayerView>(R.id.rbPlayerView)
        waitUntil { player.player != null }
        // Row 0's item must be the panel's live URL for stream 101.
        assertEquals("$panelUrl/live/demo/demo1234/101.ts", player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())

        guide.findViewById<View>(R.id.guideManageButton).performClick()
        // Entry 1 of the manage menu asks for a new group name; confirming it adds a rail entry,
        // raising the count from 7 to 8.
        pick(1)
        typeAndConfirm("Evening")
        assertEquals(8, groups.adapter!!.itemCount)
        // The new user group sits at position 3, after All, History and Favorites. Entry 0 renames
        // it and entry 1 deletes it.
        row(groups, 3).performLongClick()
        pick(0)
        typeAndConfirm("Late")
        assertEquals(listOf("Late"), GroupsStore.userGroups(context, source.id).map { it.name })
        row(groups, 3).performLongClick()
        pick(1)
        assertEquals(0, GroupsStore.userGroups(context, source.id).size)
        // Hiding Kids drops it from the rail; sorting by name puts City News first.
        row(groups, 5).performLongClick()
        pick(0)
        assertEquals(6, groups.adapter!!.itemCount)
        guide.findViewById<View>(R.id.guideSortButton).performClick()
        // Entry 2 of the sort menu sorts by name, which puts City News first.
        pick(2)
        assertEquals("City News", row(rows, 0).findViewById<TextView>(R.id.guideChannelName).text.toString())
        // The empty Favorites group says so.
        row(groups, 2).performClick()
        assertEquals("This group has no channels", guide.findViewById<TextView>(R.id.messageText).text.toString())
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(position: Int) {
        dialog().listView.performItemClick(null, position, position.toLong())
    }

    private fun typeAndConfirm(text: String) {
        val d = dialog()
        // Searches the view tree depth first and returns the first EditText found, or null if
        // there is none.
        fun find(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! fails the test if the dialog has no text field.
        find(d.window!!.decorView)!!.setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog hands the click to its listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
