/*
 * Drives the account screen twice against the stubbed panel. The first pass uses an Xtream source
 * and checks the status, user, expiry and connection rows. The second pass adds an M3U source on
 * the same panel and checks the channel count and the playlist host. Each pass first waits for one
 * expected row, because the screen fills its rows asynchronously. All reads go through rows, which
 * assumes every child of the container is a TextView.
 */
package com.dratatix.player.jobs

import android.widget.LinearLayout
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.AccountActivity
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 29: AccountActivity: the panel's account facts, or the M3U summary. */
class AccountTest : JobTestBase() {

    /**
     * Reads each child's text in order; a child that is not a TextView makes the cast throw
     * ClassCastException.
     */
    private fun rows(screen: AccountActivity): List<String> {
        val list = screen.findViewById<LinearLayout>(R.id.simpleContainer)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun showsPanelAccountThenM3uSummary() {
        xtreamSource()
        val xtream = launch(AccountActivity::class.java)
        val status = xtream.getString(R.string.profile_status)
        // Waits on the status row only; the remaining rows are read as present once it shows.
        waitUntil { rows(xtream).any { it.startsWith(status) } }
        val account = PanelStub.CATALOG.getJSONObject("account")
        // The expected expiry is now plus expires_in_days at 86,400,000 ms a day (30 days adds
        // 2,592,000,000 ms), in the medium date style, so it matches only if the screen formats
        // the same way on the same day.
        val expires = DateFormat.getDateInstance(DateFormat.MEDIUM)
            .format(Date(System.currentTimeMillis() + account.getLong("expires_in_days") * 86_400_000))
        val shown = rows(xtream)
        assertTrue(shown.toString(), "$status: Active" in shown)
        assertTrue("${xtream.getString(R.string.profile_account)}: ${PanelStub.USER}" in shown)
        assertTrue("${xtream.getString(R.string.profile_expires)}: $expires" in shown)
        assertTrue("${xtream.getString(R.string.profile_max_connections)}: 0 / 2" in shown)

        val url = "$panelUrl/get.php?username=${PanelStub.USER}&password=${PanelStub.PASS}"
        // The M3U URL points at the same panel, so the playlist row below shows the panel host
        // 127.0.0.1.
        SourcesStore.addM3u(context, "Lista", url, emptyList(), false)
        val m3u = launch(AccountActivity::class.java)
        val channels = m3u.getString(R.string.account_channels)
        waitUntil { rows(m3u).any { it.startsWith(channels) } }
        // The expected count is the length of the stub catalogue's live array.
        assertTrue(rows(m3u).toString(), "$channels: ${PanelStub.CATALOG.getJSONArray("live").length()}" in rows(m3u))
        assertTrue("${m3u.getString(R.string.account_playlist)}: 127.0.0.1" in rows(m3u))
    }
}
