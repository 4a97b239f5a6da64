/*
 * Walks the phone live screen from the home's Live tab: category chips, rails per category, the
 * inline preview, and full screen in landscape with its on-screen display. It also covers zapping,
 * the audio and aspect actions, and the channel restored after the system destroys the screen.
 * Screens are built with Robolectric controllers through open, which records each one in screens
 * so closeScreens can tear down any left at the end. The Live intent captured from home is reused
 * to open the second screen, as if the system were recreating it.
 */
package com.dratatix.player.jobs

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.PhoneHomeActivity
import com.dratatix.player.ui.PhoneLiveActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job 25: phone live TV, chips and rails, inline preview, full-screen OSD, tracks, aspect, zap, restore. */
class PhoneLiveTest : JobTestBase() {

    /**
     * Controllers opened by this test. One destroyed by hand is removed, so closeScreens does not
     * destroy it twice.
     */
    private val screens = mutableListOf<ActivityController<PhoneLiveActivity>>()

    @After
    fun closeScreens() {
        // runCatching keeps one failing teardown from stopping the others.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
    }

    @Test
    fun liveRailsPreviewFullscreenZapAndRestore() {
        xtreamSource(DeviceMode.PHONE)
        val home = launch(PhoneHomeActivity::class.java)
        home.findViewById<View>(R.id.navLive).performClick()
        val toLive = shadowOf(home).nextStartedActivity
        val screen = open(toLive)
        val live = screen.get()
        settle { rails(live).isNotEmpty() }
        // Five chips with All first, so index 2 is Sports.
        assertEquals(listOf("All", "News", "Sports", "Kids", "Adults +18"), chips(live).map { it.text.toString() })
        // Each rail title carries its channel count in brackets.
        assertEquals(listOf("News (2)", "Sports (2)", "Kids (1)"), rails(live).keys.toList()) // adult rail locked
        chips(live)[2].performClick()
        // After the Sports chip only one rail is left. The condition also needs a laid-out row
        // before it is tapped.
        settle { rails(live).keys.toList() == listOf("Sports (2)") && rails(live).getValue("Sports (2)").childCount > 0 }
        rails(live).getValue("Sports (2)").getChildAt(0).performClick()
        // The tap plays stream 201 in the preview player.
        assertEquals(streamUrl(201), playingUrl(live))

        // Full screen: the phone turns to landscape and the OSD shows the channel and its programme.
        live.findViewById<View>(R.id.fullscreenButton).performClick()
        RuntimeEnvironment.setQualifiers("+land")
        // The test keeps using live afterwards, so the screen is expected to take the
        // configuration change without being replaced.
        screen.configurationChange()
        settle { text(live, R.id.rbPhNow).startsWith("Now: ") }
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.fullscreenOsdHolder).visibility)
        assertEquals("Sports One", text(live, R.id.rbPhName))
        // Next moves from stream 201 to 202, and from Sports One to Sports Two.
        live.findViewById<View>(R.id.rbPhNext).performClick() // zap
        assertEquals(streamUrl(202), playingUrl(live))
        assertEquals("Sports Two", text(live, R.id.rbPhName))
        live.findViewById<View>(R.id.rbPhAudio).performClick() // nothing decoded here: no tracks
        assertEquals(live.getString(R.string.rb_b_no_tracks), ShadowToast.getTextOfLatestToast())
        live.findViewById<View>(R.id.rbPhAspect).performClick()
        // Item 1 is zoom. The choice is stored in PlaybackSettings and also applied to the
        // preview's resize mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // zoom
        assertEquals("zoom", PlaybackSettings.aspectMode(context))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, live.findViewById<PlayerView>(R.id.previewPlayer).resizeMode)

        // The system destroys the screen without finishing it: the next one tunes the same channel.
        screen.pause().stop().destroy()
        screens.remove(screen)
        // The intent was captured from home before any channel was picked, so channel 202 must
        // come from what the screen kept, not from the intent.
        val again = open(toLive).get()
        settle { playingUrl(again) == streamUrl(202) }
    }

    /**
     * setup() runs create, start, resume and visible before the controller is recorded.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(PhoneLiveActivity::class.java, intent).setup().also { screens += it }

    private fun streamUrl(id: Int) = "$panelUrl/live/${PanelStub.USER}/${PanelStub.PASS}/$id.ts"

    /**
     * Null when no player or media item is attached yet, so settle conditions can compare without
     * throwing.
     */
    private fun playingUrl(live: PhoneLiveActivity): String? =
        live.findViewById<PlayerView>(R.id.previewPlayer).player?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun text(live: PhoneLiveActivity, id: Int) = live.findViewById<TextView>(id).text.toString()

    private fun chips(live: PhoneLiveActivity): List<TextView> {
        val row = live.findViewById<LinearLayout>(R.id.chipsRow)
        return (0 until row.childCount).map { row.getChildAt(it) as TextView }
    }

    /**
     * Same pairing as on the home screen: a title row followed by its RecyclerView, in screen
     * order.
     */
    private fun rails(live: PhoneLiveActivity): Map<String, RecyclerView> {
        val container = live.findViewById<LinearLayout>(R.id.railsContainer)
        return (0 until container.childCount - 1).mapNotNull { i ->
            val title = container.getChildAt(i).findViewById<TextView?>(R.id.railTitle)?.text?.toString()
            val rail = container.getChildAt(i + 1) as? RecyclerView
            if (title != null && rail != null) title to rail else null
        }.toMap()
    }
}
