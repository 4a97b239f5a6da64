/*
 * Opens MovieDetailActivity for vod 1001 and waits for the panel's get_vod_info reply to fill the
 * title, genre and cast. Play then shows the locked toast and starts PremiumActivity. The trailer
 * button resolves a video id and starts TrailerPlayerActivity with it. A second screen is launched
 * after switching to phone mode, where the favourite button appears. Clicking it marks the movie
 * as a favourite and changes the button's label.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.ui.MovieDetailActivity
import com.dratatix.player.ui.PremiumActivity
import com.dratatix.player.ui.TrailerPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 17: movie detail from get_vod_info; play behind the premium gate; trailer; favourite (phone mode only). */
class MovieDetailTest : JobTestBase() {

    @Test
    fun detailShowsInfoGatesPlayOpensTrailerAndKeepsFavourite() {
        xtreamSource()
        val detail = launch(MovieDetailActivity::class.java, MovieDetailActivity.intent(context, 1001))
        val title = detail.findViewById<TextView>(R.id.detailTitle)
        // The title is filled in only after the info request returns, so it serves as the signal
        // that loading is done.
        waitUntil { title.text.toString() == "Night Run (2019)" }
        assertTrue(detail.findViewById<TextView>(R.id.detailMeta).text.contains("Action"))
        assertTrue(detail.findViewById<TextView>(R.id.detailPlot).text.contains("Ana Ruiz, Tom Hale"))

        detail.findViewById<View>(R.id.playButton).performClick()
        assertEquals(detail.getString(R.string.premium_vod_locked), ShadowToast.getTextOfLatestToast())
        // Both the toast and the PremiumActivity start are checked straight after the click, with
        // no waiting, so the gate acts on the main thread.
        assertEquals(PremiumActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        detail.findViewById<View>(R.id.trailerButton).performClick()
        // The trailer id is resolved in the background, so the test waits with peek before
        // consuming the intent.
        waitUntil { shadowOf(detail).peekNextStartedActivity() != null }
        val trailer = shadowOf(detail).nextStartedActivity
        assertEquals(TrailerPlayerActivity::class.java.name, trailer.component!!.className)
        assertEquals("Nr7xK2pQa01", trailer.getStringExtra("trailer_video_id"))

        // The favourite button exists in phone mode only.
        DeviceModeStore.set(context, DeviceMode.PHONE)
        val phone = launch(MovieDetailActivity::class.java, MovieDetailActivity.intent(context, 1001))
        val favourite = phone.findViewById<Button>(R.id.favoriteButton)
        // The button is waited for because it turns visible only after the screen has loaded.
        waitUntil { favourite.visibility == View.VISIBLE }
        favourite.performClick()
        assertTrue(FavoritesStore.isFavorite(context, "movie", 1001))
        assertEquals(phone.getString(R.string.action_favorite_active), favourite.text.toString())
    }
}
