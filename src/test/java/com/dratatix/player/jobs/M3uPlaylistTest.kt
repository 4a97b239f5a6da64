/*
 * Adds M3U playlists from the panel's get.php by two routes. The inline form on PlaylistsActivity
 * must reject a URL with a wrong password and keep no source. The AddSourceActivity picker
 * forwards to M3uConnectActivity, which stores a good URL as the only source. That source's
 * channels are cached in M3uStore with the same count as the catalogue's live array, and the
 * screen then opens TvGuideActivity.
 */
package com.dratatix.player.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.M3uStore
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.AddSourceActivity
import com.dratatix.player.ui.M3uConnectActivity
import com.dratatix.player.ui.PlaylistsActivity
import com.dratatix.player.ui.TvGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 3: add an M3U playlist (the PlaylistsActivity form, M3uConnectActivity) from the panel's get.php. */
class M3uPlaylistTest : JobTestBase() {

    /**
     * A local extension, so any screen can fill a field by id in one call.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun failedListIsRemovedAndGoodListIsStoredAndOpened() {
        firstRunDone()
        // The first run lands on "my lists"; a playlist the panel refuses (wrong password) is not kept.
        val lists = launch(PlaylistsActivity::class.java)
        lists.findViewById<View>(R.id.rbAddModeM3u).performClick()
        lists.type(R.id.rbFieldUrl, "$panelUrl/get.php?username=${PanelStub.USER}&password=wrong")
        lists.findViewById<View>(R.id.rbAddButton).performClick()
        val error = lists.findViewById<TextView>(R.id.rbAddError)
        // The URL is checked off the main thread, so the error appears only after the looper has
        // delivered the result.
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals(lists.getString(R.string.error_m3u_invalid), error.text.toString())
        assertTrue(SourcesStore.all(context).isEmpty())

        val picker = launch(AddSourceActivity::class.java)
        picker.findViewById<View>(R.id.m3uCard).performClick()
        val connect = follow(picker)
        assertEquals(M3uConnectActivity::class.java, connect.javaClass)
        val url = "$panelUrl/get.php?username=${PanelStub.USER}&password=${PanelStub.PASS}&type=m3u_plus&output=ts"
        connect.type(R.id.m3uUrlField, url)
        connect.findViewById<View>(R.id.m3uConnectButton).performClick()
        // peek leaves the intent queued so it can be consumed and checked at the end. Its
        // appearance marks that the playlist has been fetched and stored.
        waitUntil { shadowOf(connect).peekNextStartedActivity() != null }
        // single() fails if the rejected playlist had been kept as well.
        val stored = SourcesStore.all(context).single() as PlayerSource.M3u
        assertEquals(url, stored.url)
        val channels = M3uStore.cachedChannels(context, stored)
        // The count is taken from the catalogue, so the check follows the panel's data rather than
        // a fixed number.
        assertEquals(PanelStub.CATALOG.getJSONArray("live").length(), channels.size)
        assertEquals("World News", channels.first().name)
        assertEquals(TvGuideActivity::class.java.name, shadowOf(connect).nextStartedActivity.component!!.className)
    }
}
