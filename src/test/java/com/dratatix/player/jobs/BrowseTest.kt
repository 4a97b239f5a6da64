/*
 * Opens the movies tile from the home screen with an Xtream source and checks that the browse
 * screen refuses at once without premium. It finishes itself, shows the locked toast and starts
 * the premium screen. The checks read Robolectric's record of toasts and started activities, not
 * anything drawn.
 */
package com.dratatix.player.jobs

import com.dratatix.player.R
import com.dratatix.player.ui.BrowseActivity
import com.dratatix.player.ui.HomeActivity
import com.dratatix.player.ui.PremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 15: the movies/series poster grid is premium; the licence stand-in refuses, so the gate opens. */
class BrowseTest : JobTestBase() {

    @Test
    fun moviesTileOpensBrowseWhichGatesToPremium() {
        xtreamSource()
        val home = launch(HomeActivity::class.java)
        home.findViewById<android.view.View>(R.id.rbHomeTileMovies).performClick()
        val browse = follow(home)
        assertEquals(BrowseActivity::class.java, browse.javaClass)

        // No grid without premium: the gate's message, the premium screen, and the browse screen closes.
        assertTrue(browse.isFinishing)
        assertEquals(browse.getString(R.string.premium_vod_locked), ShadowToast.getTextOfLatestToast())
        // nextStartedActivity consumes the recorded intent, so a second call would return the one
        // after it.
        val next = shadowOf(browse).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, next.component!!.className)
    }
}
