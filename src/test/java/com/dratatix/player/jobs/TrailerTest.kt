/*
 * Opens the detail screen for series 2001, presses the trailer button and follows the started
 * intent into TrailerPlayerActivity. It checks the title and the URL loaded into the WebView, and
 * that the WebView is paused and resumed across leaving and returning. It then calls the page's
 * JavaScript bridge directly with error 150 to bring up the fallback panel, whose button starts an
 * outside view intent for the same video id.
 */
package com.dratatix.player.jobs

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.ui.SeriesDetailActivity
import com.dratatix.player.ui.TrailerPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 19: the series trailer button (TrailerActions) opens the in-app trailer player; a blocked embed offers YouTube. */
class TrailerTest : JobTestBase() {

    @Test
    fun trailerPlaysInAppAndBlockedEmbedOpensOutside() {
        xtreamSource()
        val series = launch(SeriesDetailActivity::class.java, SeriesDetailActivity.intent(context, 2001))
        waitUntil { series.findViewById<RecyclerView>(R.id.episodesRecycler).adapter != null }
        series.findViewById<View>(R.id.trailerButton).performClick()
        // The button's work finishes asynchronously, so the test waits for the started intent
        // before following it.
        waitUntil { shadowOf(series).peekNextStartedActivity() != null }
        val trailer = follow(series)
        assertEquals(TrailerPlayerActivity::class.java, trailer.javaClass)
        assertEquals("Harbor Town · Trailer", trailer.findViewById<TextView>(R.id.trailerTitle).text.toString())
        val web = shadowOf(trailer.findViewById<WebView>(R.id.trailerWebView))
        assertEquals("https://trailers.example/trailer?v=Ht5qWm3Zb02", web.lastLoadedUrl)
        // Left and come back to, the page is resumed.
        comeBack(trailer)
        // The shadow WebView records the onPause and onResume calls the activity forwards during
        // comeBack.
        assertTrue(web.wasOnPauseCalled() && web.wasOnResumeCalled())

        // The page reports the embed as blocked (error 150): fallback panel, then YouTube outside.
        (web.getJavascriptInterface("InnovaBridge") as TrailerPlayerActivity.Bridge).onError(150)
        waitUntil { trailer.findViewById<View>(R.id.trailerFallbackPanel).visibility == View.VISIBLE }
        assertEquals(trailer.getString(R.string.trailer_embed_blocked),
            trailer.findViewById<TextView>(R.id.trailerFallbackText).text.toString())
        trailer.findViewById<View>(R.id.trailerOutsideButton).performClick()
        val outside = shadowOf(trailer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        // The outside link carries the same video id that the embedded page loaded.
        assertEquals("https://www.youtube.com/watch?v=Ht5qWm3Zb02", outside.dataString)
    }
}
