package com.dratatix.player.jobs

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.ui.PremiumActivity
import com.dratatix.player.ui.SeriesDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 18 and issue 9 (a): seasons and episodes from get_series_info; play and download are premium. */
class SeriesDetailTest : JobTestBase() {

    @Test
    fun seasonsAndEpisodesShownAndPlayIsGated() {
        val detail = openHarborTown()
        assertEquals("Harbor Town", detail.findViewById<TextView>(R.id.detailTitle).text.toString())
        val rows = detail.findViewById<RecyclerView>(R.id.episodesRecycler)
        // Season 1 header, Pilot, Storm, Season 2 header, Return.
        assertEquals(5, rows.adapter!!.itemCount)
        assertEquals(detail.getString(R.string.season_label, 2), (boundRow(rows, 3) as TextView).text.toString())
        val pilot = boundRow(rows, 1)
        assertEquals("Pilot", pilot.findViewById<TextView>(R.id.episodeTitle).text.toString())

        pilot.performClick()
        assertEquals(detail.getString(R.string.premium_vod_locked), ShadowToast.getTextOfLatestToast())
        assertEquals(PremiumActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    @Test
    fun longPressOnEpisodeAsksForDownloadBehindPremiumGate() {
        val detail = openHarborTown()
        val rows = detail.findViewById<RecyclerView>(R.id.episodesRecycler)
        assertTrue(boundRow(rows, 2).performLongClick())
        // Downloads are premium: the gate opens and nothing lands in the library.
        assertEquals(detail.getString(R.string.premium_vod_locked), ShadowToast.getTextOfLatestToast())
        assertEquals(PremiumActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        assertTrue(MediaLibrary.all(context).isEmpty())
    }

    private fun openHarborTown(): SeriesDetailActivity {
        xtreamSource()
        val detail = launch(SeriesDetailActivity::class.java, SeriesDetailActivity.intent(context, 2001))
        val rows = detail.findViewById<RecyclerView>(R.id.episodesRecycler)
        waitUntil { rows.adapter != null }
        return detail
    }

    /** A row of [list] as its adapter binds it. */
    private fun boundRow(list: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }
}
