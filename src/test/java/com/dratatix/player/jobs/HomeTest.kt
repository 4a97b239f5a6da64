/*
 * Drives the TV home hub end to end. With an Xtream source stored, ModeSelectionActivity forwards
 * straight to HomeActivity, and the hub is checked for the active list's name, a 24-hour clock and
 * the account expiry read from the panel. Each tile, pill and bar button is then clicked in turn,
 * and Robolectric's record of started activities shows which screen it opens. That record also
 * shows the kind extra that tells movies from series on the shared BrowseActivity.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.ui.BrowseActivity
import com.dratatix.player.ui.CatchUpActivity
import com.dratatix.player.ui.DeviceActivity
import com.dratatix.player.ui.FavoritesActivity
import com.dratatix.player.ui.HomeActivity
import com.dratatix.player.ui.LiveActivity
import com.dratatix.player.ui.ModeSelectionActivity
import com.dratatix.player.ui.ParentalSettingsActivity
import com.dratatix.player.ui.PlaybackSettingsActivity
import com.dratatix.player.ui.PlaylistsActivity
import com.dratatix.player.ui.PremiumActivity
import com.dratatix.player.ui.SearchActivity
import com.dratatix.player.ui.SettingsActivity
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 6: the TV home hub, reached from the launcher once a source exists. */
class HomeTest : JobTestBase() {

    @Test
    fun homeShowsListClockExpiryAndOpensEverySection() {
        xtreamSource()
        // Forcing 24-hour format makes the clock two digits, a colon and two digits, with no AM/PM
        // suffix that the regex would reject.
        PlaybackSettings.setTimeFormat24(context, true)
        val home = follow(launch(ModeSelectionActivity::class.java))
        assertEquals(HomeActivity::class.java, home.javaClass)
        assertEquals("List: Panel", home.findViewById<TextView>(R.id.rbHomeCurrentList).text.toString())
        assertTrue(home.findViewById<TextView>(R.id.rbHomeClock).text.matches(Regex("\\d{2}:\\d{2}")))
        // The panel's account expires 30 days from now.
        val expires = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
            .format(Date(System.currentTimeMillis() + 30 * 86_400_000L))
        val expiry = home.findViewById<TextView>(R.id.rbHomeExpiry)
        // The expiry is filled in after a background request, so the main looper is pumped until
        // the text matches. The expected value uses the same MEDIUM default-locale formatter, so
        // only the calendar date has to agree.
        waitUntil { expiry.text.toString() == "Expires: $expires" }

        val tiles = listOf(
            R.id.rbHomeTileLive to LiveActivity::class.java,
            R.id.rbHomeTileMovies to BrowseActivity::class.java,
            R.id.rbHomeTileSeries to BrowseActivity::class.java,
            R.id.rbHomeTvSearch to SearchActivity::class.java,
            R.id.rbHomeTvAccount to PremiumActivity::class.java,
            R.id.rbHomeTvSettings to SettingsActivity::class.java,
            R.id.rbHomePillLists to PlaylistsActivity::class.java,
            R.id.rbHomePillSupport to DeviceActivity::class.java,
            R.id.rbHomePillFavorites to FavoritesActivity::class.java,
            R.id.rbHomePillCatchup to CatchUpActivity::class.java,
            R.id.rbHomeBarPlayer to PlaybackSettingsActivity::class.java,
            R.id.rbHomeBarParental to ParentalSettingsActivity::class.java,
        )
        val kinds = mutableListOf<String?>()
        // nextStartedActivity removes the oldest recorded intent, so each click must start exactly
        // one activity for the pairs to stay aligned. One extra start would shift every later
        // comparison.
        for ((id, cls) in tiles) {
            home.findViewById<View>(id).performClick()
            val started = shadowOf(home).nextStartedActivity
            assertEquals(cls.name, started.component!!.className)
            // Only BrowseActivity launches record their kind extra. In list order Movies comes
            // before Series, which gives vod and then series.
            if (cls == BrowseActivity::class.java) kinds += started.getStringExtra("kind")
        }
        assertEquals(listOf("vod", "series"), kinds)
    }
}
