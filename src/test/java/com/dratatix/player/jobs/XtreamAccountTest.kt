/*
 * Adds an Xtream account through the picker and XtreamConnectActivity. A wrong password first
 * shows the auth error and stores nothing; the right one stores a single source with a normalised
 * server and routes to the TV guide. On the free plan, the playlists form then refuses a second
 * account before any login, leaving one source.
 */
package com.dratatix.player.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.AddSourceActivity
import com.dratatix.player.ui.PlaylistsActivity
import com.dratatix.player.ui.TvGuideActivity
import com.dratatix.player.ui.XtreamConnectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 2: add an Xtream account (XtreamConnectActivity, then the PlaylistsActivity form on the free plan). */
class XtreamAccountTest : JobTestBase() {

    /**
     * A test-only extension that fills an EditText by id on any activity.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun loginStoresSourceRoutesToContentAndFreePlanRefusesASecond() {
        firstRunDone()
        val picker = launch(AddSourceActivity::class.java)
        picker.findViewById<View>(R.id.xtreamCard).performClick()
        val connect = follow(picker)
        assertEquals(XtreamConnectActivity::class.java, connect.javaClass)

        connect.type(R.id.serverField, panelUrl)
        connect.type(R.id.usernameField, PanelStub.USER)
        connect.type(R.id.passwordField, "wrong")
        connect.findViewById<View>(R.id.connectButton).performClick()
        val status = connect.findViewById<TextView>(R.id.statusText)
        // The status view becomes visible only once the login attempt has an answer.
        waitUntil { status.visibility == View.VISIBLE }
        assertEquals(connect.getString(R.string.error_auth_rejected), status.text.toString())
        assertTrue(SourcesStore.all(context).isEmpty())

        connect.type(R.id.passwordField, PanelStub.PASS)
        connect.findViewById<View>(R.id.connectButton).performClick()
        // A successful login ends by starting the next activity, so the test waits for that intent
        // before reading the store.
        waitUntil { shadowOf(connect).peekNextStartedActivity() != null }
        val stored = SourcesStore.all(context).single() as PlayerSource.Xtream
        // The stored server is compared with XtreamClient.normalizeBase, not the raw text typed
        // in.
        assertEquals(XtreamClient.normalizeBase(panelUrl) to PanelStub.USER, stored.server to stored.username)
        assertEquals(TvGuideActivity::class.java.name, shadowOf(connect).nextStartedActivity.component!!.className)

        // A second account on the free plan: the "my lists" form refuses it before any login.
        val lists = launch(PlaylistsActivity::class.java)
        lists.type(R.id.rbFieldServer, panelUrl)
        lists.type(R.id.rbFieldUsername, "other")
        lists.type(R.id.rbFieldPassword, "secret")
        lists.findViewById<View>(R.id.rbAddButton).performClick()
        val error = lists.findViewById<TextView>(R.id.rbAddError)
        // The error is checked with no waitUntil, so the refusal must be set synchronously by the
        // click, before any network call.
        assertEquals(lists.getString(R.string.premium_source_limit), error.text.toString())
        assertEquals(1, SourcesStore.all(context).size)
    }
}
