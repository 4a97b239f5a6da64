/*
 * Opens the full-screen player from LiveActivity's channel list. It checks the on-screen name and
 * programme, zapping to the next channel, the recent-channels order, the audio and aspect actions,
 * and resuming a movie. After the zap, the live player is reached through
 * LiveSession.playerOrNull, while the movie's player is read from its own PlayerView. The movie
 * part stores a watch position with WatchProgress before PlayerActivity.start, so the new screen
 * must seek there.
 */
package com.dratatix.player.jobs

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.data.RecentChannelsStore
import com.dratatix.player.data.WatchProgress
import com.dratatix.player.ui.LiveActivity
import com.dratatix.player.ui.LiveSession
import com.dratatix.player.ui.PlayerActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 9: the full-screen player, opened from the live screen and for a movie with a saved position. */
class PlayerTest : JobTestBase() {

    @Test
    fun playerTakesOverLiveChannelZapsAndResumesMovie() {
        xtreamSource()
        val live = launch(LiveActivity::class.java)
        val channels = live.findViewById<RecyclerView>(R.id.rbChanList)
        waitUntil { channels.adapter?.itemCount == 2 }
        // 500 ms of looper time passes before the click, so the first channel is the tuned one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Clicking the tuned channel opens it full screen.
        row(channels, 0).performClick()
        val player = follow(live) as PlayerActivity
        assertEquals("World News", player.findViewById<TextView>(R.id.rbOsdName).text.toString())
        val osdNow = player.findViewById<TextView>(R.id.rbOsdNow)
        waitUntil { osdNow.text.startsWith("Now: ") }
        val zap = player.findViewById<RecyclerView>(R.id.rbZapList)
        waitUntil { zap.adapter?.itemCount == 2 }
        player.findViewById<View>(R.id.rbBtnNextCh).performClick()
        // Only the URL up to "102." is checked; the extension is left open.
        assertTrue(uri(LiveSession.playerOrNull!!).startsWith("$panelUrl/live/demo/demo1234/102."))
        assertEquals("City News", player.findViewById<TextView>(R.id.rbOsdName).text.toString())
        // Most recent first: 102 from the zap, then 101 from the first tune.
        assertEquals(listOf(102L, 101L), RecentChannelsStore.all(context).map { it.id })

        player.findViewById<View>(R.id.rbActAudio).performClick()
        assertEquals("No tracks available", ShadowToast.getTextOfLatestToast())
        player.findViewById<View>(R.id.rbActAspect).performClick()
        val aspect = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 4 of the aspect list stores ASPECT_4_3, which the view shows as
        // RESIZE_MODE_FILL.
        aspect.listView.performItemClick(null, 4, 4L)
        assertEquals(PlaybackSettings.ASPECT_4_3, PlaybackSettings.aspectMode(context))
        val view = player.findViewById<PlayerView>(R.id.rbPlayerView)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)

        // A movie watched for ten minutes starts again there.
        WatchProgress.setProgress(context, "vod", 1001L, "Night Run (2019)", "", 600_000L, 6_240_000L)
        val movieUrl = "$panelUrl/movie/demo/demo1234/1001.mp4"
        // Started from the player screen, so follow(player) gives the new movie screen.
        PlayerActivity.start(player, movieUrl, "Night Run (2019)", contentKind = "vod", contentId = 1001L)
        val movie = follow(player) as PlayerActivity
        val moviePlayer = movie.findViewById<PlayerView>(R.id.rbPlayerView).player!!
        assertEquals(movieUrl, uri(moviePlayer))
        // The position is read straight after opening, so the seek to 600000 must already have
        // happened during setup.
        assertEquals(600_000L, moviePlayer.currentPosition)
    }

    private fun uri(player: Player) = player.currentMediaItem!!.localConfiguration!!.uri.toString()
}
