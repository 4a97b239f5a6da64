/*
 * Checks the phone home screen: which rails it builds and in what order, their item counts, the
 * hero filled from a recent movie, and the taps that leave the screen. rails reads the rails
 * container as pairs of a title view followed by its RecyclerView, so the tests can look rails up
 * by title. rowText reads the first row of a rail. The second test switches the active source in
 * SourcesStore between a working panel, one whose server was shut down, and none, calling comeBack
 * after each change. After each switch it checks that nothing of the previous source remains.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.PhoneHomeActivity
import com.dratatix.player.ui.PlayerActivity
import com.dratatix.player.ui.SeriesDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 23: the phone home, its rails (live now with EPG, movies, series, continue watching, favourites) and hero. */
class PhoneHomeTest : JobTestBase() {

    @Test
    fun homeShowsRailsWithEpgHeroAndContinueWatching() {
        xtreamSource(DeviceMode.PHONE)
        // The favourite is stored before launch, so the Favorites rail is there on the first load.
        // Its series id 2002 is checked again on the detail intent.
        FavoritesStore.toggle(context, FavoriteEntry("series", 2002, "Pixel Pals", ""))
        val home = launch(PhoneHomeActivity::class.java)
        val heroMeta = home.findViewById<TextView>(R.id.heroMeta)
        // One condition covers the four rails, the Live now programme text and the hero's meta
        // line. All three must hold before anything is read.
        settle { rails(home).size == 4 && rowText(rails(home).getValue("Live now"), R.id.channelProgram).isNotEmpty() && "Action" in heroMeta.text }
        val rails = rails(home)
        assertEquals(listOf("Live now", "Recent movies", "Recent series", "Favorites"), rails.keys.toList())
        // Six live channels, five recent movies, two recent series and one favourite, the one
        // added above.
        assertEquals(listOf(6, 5, 2, 1), rails.values.map { it.adapter!!.itemCount })
        assertEquals("World News", rowText(rails.getValue("Live now"), R.id.channelName))
        // Several titles pass, because the programme on air depends on the clock.
        assertTrue(rowText(rails.getValue("Live now"), R.id.channelProgram) in
            listOf("Morning Report", "Noticias de la Mañana", "Business Today"))
        assertEquals("Night Run (2019)", home.findViewById<TextView>(R.id.heroTitle).text.toString())
        assertEquals("01:44:00 · Action · 2019", heroMeta.text.toString()) // from get_vod_info

        // A favourite opens its detail screen; a live row plays the channel.
        rails.getValue("Favorites").getChildAt(0).performClick()
        // nextStartedActivity is read before the live tap, so the two started intents are not
        // mixed up.
        val detail = shadowOf(home).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(2002L, detail.getLongExtra("series_id", 0))
        rails.getValue("Live now").getChildAt(0).performClick()
        val player = follow(home) as PlayerActivity
        val item = player.findViewById<PlayerView>(R.id.rbPlayerView).player!!.currentMediaItem!!
        // The URL actually played is live/user/pass/101.ts, where 101 is the stream id of World
        // News.
        assertEquals("$panelUrl/live/${PanelStub.USER}/${PanelStub.PASS}/101.ts", item.localConfiguration!!.uri.toString())

        // Back on the home screen, the channel just watched is in "Continue watching", and the
        // rebuilt rails show the programme lines already fetched.
        comeBack(home)
        // The new rail is waited for first and its row text separately, so the text is never read
        // from a rail that is not there yet.
        settle { "Continue watching" in rails(home) }
        val back = rails(home)
        settle { rowText(back.getValue("Continue watching"), R.id.channelProgram).isNotEmpty() }
        assertEquals("World News", rowText(back.getValue("Continue watching"), R.id.channelName))
        assertTrue(rowText(back.getValue("Live now"), R.id.channelProgram).isNotEmpty())
    }

    @Test
    fun aSourceSwitchLeavesNoRailsOrMessageOfTheSourceBefore() {
        // good is kept so its id can be made active again later.
        val good = xtreamSource(DeviceMode.PHONE)
        val gone = PanelStub()
        // The second panel is started only to give the source a URL, then shut down, so loading
        // that source fails.
        val down = SourcesStore.addXtream(context, "Down", gone.start(), PanelStub.USER, PanelStub.PASS)
        gone.shutdown()
        // The working source is made active before launch, so the first load uses it.
        SourcesStore.setActive(context, good.id)
        val home = launch(PhoneHomeActivity::class.java)
        val message = home.findViewById<TextView>(R.id.messageText)
        // Unlike the first test, no favourite is stored here, so three rails are expected.
        settle { rails(home).size == 3 }
        // A source that fails: its error alone, none of the rails before.
        SourcesStore.setActive(context, down.id)
        comeBack(home)
        settle { message.isShown }
        assertEquals(home.getString(R.string.error_load_failed), message.text.toString())
        // An empty map means no title-then-list pair is left in the container.
        assertTrue(rails(home).isEmpty())
        // Back to the good source: its rails, and the error gone.
        SourcesStore.setActive(context, good.id)
        comeBack(home)
        settle { rails(home).size == 3 }
        assertFalse(message.isShown)
        // With no source left, the rails go too.
        SourcesStore.remove(context, good.id)
        SourcesStore.remove(context, down.id)
        comeBack(home)
        // Removing both sources leaves none; the rails go and the empty-state card shows.
        assertTrue(rails(home).isEmpty())
        assertTrue(home.findViewById<View>(R.id.emptyStateCard).isShown)
    }

    /** Rail title -> its RecyclerView, in screen order. */
    private fun rails(home: PhoneHomeActivity): Map<String, RecyclerView> {
        val container = home.findViewById<LinearLayout>(R.id.railsContainer)
        return (0 until container.childCount - 1).mapNotNull { i ->
            val title = container.getChildAt(i).findViewById<TextView?>(R.id.railTitle)?.text?.toString()
            val rail = container.getChildAt(i + 1) as? RecyclerView
            if (title != null && rail != null) title to rail else null
        }.toMap()
    }

    /**
     * Returns an empty string when the rail has no laid-out child yet, so it can sit inside settle
     * conditions without throwing.
     */
    private fun rowText(rail: RecyclerView, id: Int): String =
        rail.getChildAt(0)?.findViewById<TextView>(id)?.text?.toString().orEmpty()
}
