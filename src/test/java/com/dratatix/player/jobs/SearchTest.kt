/*
 * Drives the global search screen by typing into its field and advancing the main looper past the
 * debounce. The results list holds one row per matching kind, and each row holds a nested poster
 * rail that titles reads. The first test checks accent- and case-blind matching, opening a series
 * and the no-results message. The second shuts the panel down during one search, restarts it on
 * the same port, and checks that the next search loads the catalogue again.
 */
package com.dratatix.player.jobs

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.HomeActivity
import com.dratatix.player.ui.SearchActivity
import com.dratatix.player.ui.SeriesDetailActivity
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 20: global search over live, movies and series, blind to accents and case. */
class SearchTest : JobTestBase() {

    @Test
    fun searchFindsAllKindsIgnoringAccentsAndCase() {
        xtreamSource()
        val home = launch(HomeActivity::class.java)
        home.findViewById<View>(R.id.rbHomeTvSearch).performClick()
        val search = follow(home) as SearchActivity
        val field = search.findViewById<EditText>(R.id.searchField)
        val results = search.findViewById<RecyclerView>(R.id.searchRecycler)
        val message = search.findViewById<TextView>(R.id.searchMessage)

        // "CAFE" finds the movie "Café Stories".
        type(field, "CAFE")
        waitUntil { results.adapter != null }
        // Only one rail matches "CAFE", and its single poster is the accented title.
        assertEquals(listOf("Café Stories"), titles(results, 0))
        // "news" finds both news channels; "HARBOR" a movie and a series.
        type(field, "news")
        // Results arrive asynchronously after the debounce, so the test polls the titles rather
        // than asserting once.
        waitUntil { titles(results, 0) == listOf("World News", "City News") }
        type(field, "HARBOR")
        // Two rails appear: position 0 holds the movie and position 1 holds the series.
        waitUntil { results.adapter?.itemCount == 2 }
        assertEquals(listOf("Harbor Lights (2021)"), titles(results, 0))
        assertEquals(listOf("Harbor Town"), titles(results, 1))
        // Clicking the first poster in the series rail must start SeriesDetailActivity carrying
        // series_id 2001.
        rail(results, 1).let { row(it, 0).performClick() }
        val next = shadowOf(search).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, next.component!!.className)
        assertEquals(2001L, next.getLongExtra("series_id", 0))

        // Nothing matches: the screen's own message.
        type(field, "zzz")
        // When nothing matches, the adapter is cleared and the message view shows the formatted
        // no-results string.
        waitUntil { results.adapter == null }
        assertEquals(search.getString(R.string.search_no_results, "zzz"), message.text.toString())
    }

    @Test
    fun aCatalogThatFailedToLoadIsFetchedAgainByTheNextSearch() {
        xtreamSource()
        val search = launch(SearchActivity::class.java)
        val field = search.findViewById<EditText>(R.id.searchField)
        val results = search.findViewById<RecyclerView>(R.id.searchRecycler)
        val message = search.findViewById<TextView>(R.id.searchMessage)
        // The panel is briefly down during the first search.
        val port = URI(panelUrl).port
        panel.shutdown()
        type(field, "news")
        waitUntil { message.text.toString() == search.getString(R.string.search_no_results, "news") }
        // A fresh PanelStub is stored back into panel so the base class works with the running
        // instance.
        panel = PanelStub()
        panel.start(port)
        // Upper case gives the field a new text to search and must still match both news channels.
        type(field, "NEWS")
        waitUntil { titles(results, 0) == listOf("World News", "City News") }
    }

    /** Types [text] and lets the 400 ms debounce pass. */
    private fun type(field: EditText, text: String) {
        field.setText(text)
        // idleFor runs main-looper tasks due within 500 ms of fake time, which lets the debounced
        // search fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun rail(results: RecyclerView, position: Int): RecyclerView =
        row(results, position).findViewById(R.id.rbRailRecycler)

    private fun titles(results: RecyclerView, position: Int): List<String> {
        // The guard returns an empty list so waitUntil can poll before results exist without
        // throwing.
        if (results.adapter == null || results.adapter!!.itemCount <= position) return emptyList()
        val rail = rail(results, position)
        // Reads the title of every poster bound in the rail, in display order.
        return (0 until rail.adapter!!.itemCount).map {
            row(rail, it).findViewById<TextView>(R.id.rbPosterTitle).text.toString()
        }
    }
}
