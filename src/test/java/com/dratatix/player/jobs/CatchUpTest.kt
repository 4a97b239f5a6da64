/*
 * Follows catch-up from the home pill through category, channel and past programme to the player.
 * It then plays again from the TV guide's archive dialog. Each level replaces the contents of the
 * same recycler, so rows are fetched again after every click, and waits cover the asynchronous
 * loads. Both paths end in assertTimeshift, which checks the player's current media item URI
 * rather than screen text.
 */
package com.dratatix.player.jobs

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.ui.ModeSelectionActivity
import com.dratatix.player.ui.TvGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Job 11: catch-up, category -> channel -> past programme -> timeshift URL, and the guide's archive picker. */
class CatchUpTest : JobTestBase() {

    @Test
    fun pastProgrammePlaysItsTimeshiftUrl() {
        xtreamSource()
        val home = follow(launch(ModeSelectionActivity::class.java))
        home.findViewById<View>(R.id.rbHomePillCatchup).performClick()
        val catchUp = follow(home)
        val list = catchUp.findViewById<RecyclerView>(R.id.rbCatchupRecycler)
        waitUntil { list.adapter != null }
        // News, Sports and Kids have one archived channel each; the adult category has none.
        assertEquals(3, list.adapter!!.itemCount)
        val news = row(list, 0)
        assertEquals("Channels with catch-up: 1", news.findViewById<TextView>(R.id.rbRowSubtitle).text.toString())
        news.performClick()
        assertEquals("World News", row(list, 0).findViewById<TextView>(R.id.rbRowTitle).text.toString())
        row(list, 0).performClick()
        // More than one item marks the switch from the channel list to the programme list with its
        // day heading.
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        // Row 0 is the day heading; row 1 the newest finished programme.
        val programme = row(list, 1)
        val title = programme.findViewById<TextView>(R.id.rbRowTitle).text
        programme.performClick()
        val player = follow(catchUp)
        assertEquals("World News · $title", player.findViewById<TextView>(R.id.rbOsdName).text.toString())
        assertTimeshift(player)

        // The guide's Archive button lists the focused channel's past programmes too.
        val guide = launch(TvGuideActivity::class.java)
        val rows = guide.findViewById<RecyclerView>(R.id.guideRecycler)
        // Waits for all six guide rows before pressing the archive button, which acts on the
        // focused channel.
        waitUntil { rows.adapter?.itemCount == 6 }
        guide.findViewById<View>(R.id.guideArchiveButton).performClick()
        val picks = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.archiveDialogList)
        waitUntil { picks.adapter != null }
        row(picks, 0).performClick()
        assertTimeshift(follow(guide))
    }

    private fun assertTimeshift(player: Activity) {
        val view = player.findViewById<PlayerView>(R.id.rbPlayerView)
        // The player is attached asynchronously, so the media item is read only after it appears.
        waitUntil { view.player != null }
        val url = view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        // Only the prefix up to the 60 segment and the stream file suffix are fixed; the segment
        // between them is left unchecked, so any value there passes.
        assertTrue(url, url.startsWith("$panelUrl/timeshift/demo/demo1234/60/") && url.endsWith("/101.ts"))
    }
}
