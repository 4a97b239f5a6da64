/*
 * Follows the launcher to HomeActivity and into LiveActivity, then waits for the panel's
 * categories and the first category's channels to load. The preview is read from LiveSession's
 * process-wide player, whose current media URI shows which stream is tuned. Guide lines are
 * checked against the panel's rotating set of three titles. The test then exercises the favourite
 * and catch-up buttons, a locked category under focus, and entry into picture-in-picture with its
 * broadcast toggle.
 */
package com.dratatix.player.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.dratatix.player.R
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.ui.CatchUpActivity
import com.dratatix.player.ui.LiveActivity
import com.dratatix.player.ui.LiveSession
import com.dratatix.player.ui.ModeSelectionActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 8: live TV with its preview, guide lines, favourite, catch-up link and picture-in-picture. */
class LiveTest : JobTestBase() {

    @Test
    fun liveTunesPreviewShowsNowNextAndOffersFavouriteCatchUpAndPip() {
        xtreamSource()
        val home = follow(launch(ModeSelectionActivity::class.java))
        home.findViewById<View>(R.id.rbHomeTileLive).performClick()
        val live = follow(home) as LiveActivity
        val channels = live.findViewById<RecyclerView>(R.id.rbChanList)
        // Two channels in the list means the News category has loaded.
        waitUntil { channels.adapter?.itemCount == 2 }
        assertEquals(4, live.findViewById<RecyclerView>(R.id.rbCatList).adapter!!.itemCount)
        // Without history the first category (News) opens and its first channel is previewed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(tunedUrl().startsWith("$panelUrl/live/${PANEL_PATH}/101."))
        val titles = listOf("Morning Report", "Noticias de la Mañana", "Business Today")
        val now = live.findViewById<TextView>(R.id.rbPreviewNow)
        waitUntil { now.text.startsWith("Now: ") }
        // Seconds mod 10_800 gives the position in a three-hour cycle, and dividing by 3_600 gives
        // the hour 0, 1 or 2. For example, 7_500 s into the cycle gives 2, so Business Today is on
        // now and (2 + 1) % 3 = 0 makes Morning Report next.
        val hour = (System.currentTimeMillis() / 1000 % 10_800 / 3_600).toInt()
        assertEquals("Now: ${titles[hour]}", now.text.toString())
        assertTrue(live.findViewById<TextView>(R.id.rbPreviewNext).text.endsWith(titles[(hour + 1) % 3]))

        live.findViewById<View>(R.id.rbBtnFavorite).performClick()
        assertTrue(FavoritesStore.isFavorite(context, "live", 101L))
        live.findViewById<View>(R.id.rbBtnCatchUp).performClick()
        val catchUp = shadowOf(live).nextStartedActivity
        assertEquals(CatchUpActivity::class.java.name, catchUp.component!!.className)
        assertEquals(101L, catchUp.getLongExtra("channel_id", 0L))

        // A click tunes City News at once; it has no archive, so catch-up is refused.
        row(channels, 1).performClick()
        assertTrue(tunedUrl().startsWith("$panelUrl/live/${PANEL_PATH}/102."))
        live.findViewById<View>(R.id.rbBtnCatchUp).performClick()
        assertEquals("This channel has no catch-up", ShadowToast.getTextOfLatestToast())

        // Focus resting on the locked adult category parks it: no PIN prompt and no channels.
        val adult = row(live.findViewById(R.id.rbCatList), 3) as TextView
        assertEquals("Adults +18", adult.text.toString())
        // The focus listener is called directly instead of moving real focus.
        adult.onFocusChangeListener.onFocusChange(adult, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0, channels.adapter!!.itemCount)

        // Leaving the app: the system enters picture-in-picture, which shows only the preview,
        // and the PiP play/pause action pauses it.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(live)
        live.onPictureInPictureModeChanged(true, live.resources.configuration)
        assertFalse(channels.isShown)
        // setPackage limits the broadcast to this app's receivers.
        live.sendBroadcast(Intent("com.dratatix.player.action.PIP_TOGGLE_PREVIEW").setPackage(live.packageName))
        // The pause is not applied at once, so the test waits for playWhenReady to turn false.
        waitUntil { !LiveSession.playerOrNull!!.playWhenReady }
    }

    /**
     * Fails with a NullPointerException if no channel is tuned, since every step uses !!.
     */
    private fun tunedUrl() = LiveSession.playerOrNull!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    private companion object {
        const val PANEL_PATH = "demo/demo1234"
    }
}
