/*
 * Checks the pairing UI on the playlists screen: a URL built from the device key, the display form
 * of the key, and a QR image that renders asynchronously. It then presses reload, whose licence
 * check and pickup are both refused, so the plan stays free and no source is added. Finally it
 * checks that the device screen shows the same id, key and URL.
 */
package com.dratatix.player.jobs

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceIdentity
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.ui.DeviceActivity
import com.dratatix.player.ui.PlaylistsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 5: pairing URL, QR and device key; the web-playlist pickup meets the refusing licence server. */
class WebPairingTest : JobTestBase() {

    /**
     * This is true only once a bitmap drawable 512 pixels wide is set; the null-safe chain yields
     * false before that.
     */
    private fun qrShown(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.width == 512

    @Test
    fun pairingShownAndRefusedPickupAddsNothing() {
        firstRunDone()
        val lists = launch(PlaylistsActivity::class.java)
        val key = DeviceIdentity.deviceKey(context)
        // The pairing URL embeds the full device key, while the key label shows the display form.
        val pairUrl = "https://pairing.example/pareo?key=$key"
        assertEquals(pairUrl, lists.findViewById<TextView>(R.id.rbPairUrl).text.toString())
        assertTrue(lists.findViewById<TextView>(R.id.rbPairKey).text.contains(DeviceIdentity.deviceKeyDisplay(context)))
        waitUntil { qrShown(lists.findViewById(R.id.rbPairQr)) }

        // Reload: licence check and an immediate pickup, both refused by the licence stand-in.
        val reload = lists.findViewById<View>(R.id.rbPairReload)
        reload.performClick()
        // The button is disabled as soon as it is clicked and re-enabled only after both refused
        // calls return, which is what the next wait relies on.
        assertFalse(reload.isEnabled)
        waitUntil { reload.isEnabled }
        assertEquals(lists.getString(R.string.rb_a_plan_free), lists.findViewById<TextView>(R.id.rbPairPlan).text.toString())
        // A refused pickup must leave the source list empty.
        assertTrue(SourcesStore.all(context).isEmpty())

        val device = launch(DeviceActivity::class.java)
        assertEquals(DeviceIdentity.deviceId(context), device.findViewById<TextView>(R.id.rbDeviceId).text.toString())
        assertEquals(DeviceIdentity.deviceKeyDisplay(context), device.findViewById<TextView>(R.id.rbDeviceKey).text.toString())
        assertEquals(pairUrl, device.findViewById<TextView>(R.id.rbDevicePairUrl).text.toString())
        waitUntil { qrShown(device.findViewById(R.id.rbDeviceQr)) }
    }
}
