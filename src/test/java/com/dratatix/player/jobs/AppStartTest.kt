/*
 * Walks the first run from the launcher activity without any prior setup. Language selection comes
 * first, then mode selection, then the playlists screen. Each step clicks a card and uses follow
 * to reach the next started activity, so the clicks must come in this order. The Spanish pick is
 * checked through a translated string, and the phone pick through DeviceModeStore.
 */
package com.dratatix.player.jobs

import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.ui.LanguageSelectionActivity
import com.dratatix.player.ui.ModeSelectionActivity
import com.dratatix.player.ui.PlaylistsActivity
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 1, and the README's start command: the first run from the launcher activity. */
class AppStartTest : JobTestBase() {

    @Test
    fun firstRunGoesLanguageThenModeThenPlaylists() {
        // With nothing chosen yet, the launcher screen forwards straight to language selection.
        val launcher = launch(ModeSelectionActivity::class.java)
        val language = follow(launcher)
        println("Landed on: ${language.javaClass.simpleName}")
        assertEquals(LanguageSelectionActivity::class.java, language.javaClass)

        language.findViewById<android.view.View>(R.id.spanishCard).performClick()
        val mode = follow(language)
        println("Landed on: ${mode.javaClass.simpleName}")
        assertEquals(ModeSelectionActivity::class.java, mode.javaClass)
        // The texts follow the language chosen.
        assertEquals("¿Cómo vas a usar este dispositivo?", mode.getString(R.string.mode_question))

        mode.findViewById<android.view.View>(R.id.phoneCard).performClick()
        // The mode is saved when the card is clicked, before the next screen is followed.
        assertEquals(DeviceMode.PHONE, DeviceModeStore.get(context))
        val lists = follow(mode)
        println("Landed on: ${lists.javaClass.simpleName}")
        assertEquals(PlaylistsActivity::class.java, lists.javaClass)
    }
}
