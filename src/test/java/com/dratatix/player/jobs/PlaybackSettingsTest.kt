/*
 * Sets the audio language and subtitles on the playback settings screen and checks the rows'
 * labels. It then tunes a channel on the live screen and reads the player's track selection
 * parameters, to see that both settings reached the player.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.ui.PhoneHomeActivity
import com.dratatix.player.ui.PhoneLiveActivity
import com.dratatix.player.ui.PlaybackSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Job 32: playback settings, stored and applied by the player. */
class PlaybackSettingsTest : JobTestBase() {

    @Test
    fun audioLanguageAndSubtitlesReachThePlayer() {
        xtreamSource(DeviceMode.PHONE)
        val home = launch(PhoneHomeActivity::class.java)
        home.findViewById<View>(R.id.headerSettings).performClick()
        val settings = follow(home)
        row(settings, R.id.settingsSections, "Playback").performClick()
        val playback = follow(settings) as PlaybackSettingsActivity

        row(playback, R.id.simpleContainer, "Audio language:").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1) // Spanish
        row(playback, R.id.simpleContainer, "Subtitles:").performClick()
        // Rows are found by label prefix, so the same lookup still works after the value after the
        // colon changes.
        assertEquals("Audio language: Spanish", row(playback, R.id.simpleContainer, "Audio language:").text)
        assertEquals("Subtitles: Off", row(playback, R.id.simpleContainer, "Subtitles:").text)

        // The live player takes them when it tunes a channel.
        val live = launch(PhoneLiveActivity::class.java)
        val rails = live.findViewById<LinearLayout>(R.id.railsContainer)
        // Child 1 of the container is the first rail, after its title. The condition needs a row
        // in it before the tap.
        settle { (rails.getChildAt(1) as? RecyclerView)?.childCount ?: 0 > 0 }
        (rails.getChildAt(1) as RecyclerView).getChildAt(0).performClick()
        val params = live.findViewById<PlayerView>(R.id.previewPlayer).player!!.trackSelectionParameters
        assertEquals(listOf("es"), params.preferredAudioLanguages)
        // Subtitles Off disables the text track type rather than picking a language.
        assertTrue(C.TRACK_TYPE_TEXT in params.disabledTrackTypes)
    }
}
