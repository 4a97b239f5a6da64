/*
 * Opens the detail screen for series 2001 and checks its title and its episode list, which
 * interleaves season header rows with episode rows. It then checks that tapping an episode on the
 * free plan shows the premium-locked toast and starts PremiumActivity instead of playing.
 */
package com.dratatix.player.jobs

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.ui.PremiumActivity
import com.dratatix.player.ui.SeriesDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 18: seasons and episodes from get_series_info; play is premium. */
class SeriesDetailTest : JobTestBase() {

    @Test
    fun seasonsAndEpisodesShownAndPlayIsGated() {
        xtreamSource()
        val detail = launch(SeriesDetailActivity::class.java, SeriesDetailActivity.intent(context, 2001))
        val rows = detail.findViewById<RecyclerView>(R.id.episodesRecycler)
        // The episodes come from an asynchronous fetch, so the test waits for the adapter before
        // counting rows.
        waitUntil { rows.adapter != null }
        assertEquals("Harbor Town", detail.findViewById<TextView>(R.id.detailTitle).text.toString())
        // Season 1 header, Pilot, Storm, Season 2 header, Return.
        assertEquals(5, rows.adapter!!.itemCount)
        // Header rows are plain TextViews, so the row view itself is cast; position 3 is the
        // second season's header.
        assertEquals(detail.getString(R.string.season_label, 2), (row(rows, 3) as TextView).text.toString())
        val pilot = row(rows, 1)
        assertEquals("Pilot", pilot.findViewById<TextView>(R.id.episodeTitle).text.toString())

        pilot.performClick()
        assertEquals(detail.getString(R.string.premium_vod_locked), ShadowToast.getTextOfLatestToast())
        // nextStartedActivity pops the intent the click started, proving the gate opens the
        // premium screen.
        assertEquals(PremiumActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }
}
