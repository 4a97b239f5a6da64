/*
 * Runs the free-plan gates. Connecting a second M3U playlist is refused with a toast, SourcesStore
 * keeps one source, and PremiumActivity opens. On that screen the test checks the status text, the
 * device id and three answers. Check now reports offline. A malformed key gets the invalid-key
 * message, and a well-formed key gets the server-error message. The plan stays free after all of
 * these.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceIdentity
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.LicenseRules
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.M3uConnectActivity
import com.dratatix.player.ui.PremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Job 31: the premium gate opens PremiumActivity; status, check now and key activation meet the refusing server. */
class PremiumLicenseTest : JobTestBase() {

    @Test
    fun gateOpensPremiumScreenWhereCheckAndKeysAreRefused() {
        xtreamSource()
        // A second playlist on the free plan: the gate shows its message and opens the premium screen.
        val m3u = launch(M3uConnectActivity::class.java)
        m3u.findViewById<EditText>(R.id.m3uUrlField).setText("$panelUrl/get.php?username=${PanelStub.USER}&password=${PanelStub.PASS}")
        m3u.findViewById<View>(R.id.m3uConnectButton).performClick()
        assertEquals(m3u.getString(R.string.premium_source_limit), ShadowToast.getTextOfLatestToast())
        // Still one source, so the refused playlist was not stored.
        assertEquals(1, SourcesStore.all(context).size)
        val premium = follow(m3u)
        assertEquals(PremiumActivity::class.java, premium.javaClass)

        // Local helper that reads a view's text by id on the premium screen.
        fun text(id: Int) = premium.findViewById<TextView>(id).text.toString()
        assertEquals(premium.getString(R.string.premium_status_free), text(R.id.premiumStatusText))
        assertEquals(DeviceIdentity.deviceId(context), text(R.id.premiumDeviceIdValue))
        val message = premium.findViewById<TextView>(R.id.premiumMessageText)
        // Clicks the button, then waits until the message is visible and shows the expected
        // string; both conditions must hold.
        fun answer(button: Int, expected: Int) {
            premium.findViewById<View>(button).performClick()
            waitUntil { message.visibility == View.VISIBLE && message.text.toString() == premium.getString(expected) }
        }
        answer(R.id.premiumCheckButton, R.string.premium_check_result_offline)
        premium.findViewById<EditText>(R.id.premiumKeyField).setText("INNV-1234")
        answer(R.id.premiumActivateButton, R.string.premium_key_invalid)
        // A well-formed key reaches the licence stand-in, which refuses it.
        premium.findViewById<EditText>(R.id.premiumKeyField).setText(LicenseRules.keyFromBody("ABCDEFGHJKL"))
        answer(R.id.premiumActivateButton, R.string.premium_server_error)
        // The refusal leaves LicenseManager on the free plan, and the status text agrees.
        assertFalse(LicenseManager.isPremium(context))
        assertEquals(premium.getString(R.string.premium_status_free), text(R.id.premiumStatusText))
    }
}
