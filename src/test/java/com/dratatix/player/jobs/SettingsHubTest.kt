/*
 * Checks the settings hub: the device id, a device key hidden until its toggle is pressed, the
 * free-plan status, and that each navigation row starts its screen. Rows are located by label text
 * rather than by id, and one value row is checked to flip its stored setting.
 */
package com.dratatix.player.jobs

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceIdentity
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.ui.AccountActivity
import com.dratatix.player.ui.DataSettingsActivity
import com.dratatix.player.ui.EpgSourcesActivity
import com.dratatix.player.ui.HiddenCategoriesActivity
import com.dratatix.player.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 28: the settings hub: device id/key, premium status, rows that open their screens. */
class SettingsHubTest : JobTestBase() {

    @Test
    fun showsDeviceAndPlanAndRowsOpenTheirScreens() {
        xtreamSource()
        val settings = launch(SettingsActivity::class.java)
        val display = DeviceIdentity.deviceKeyDisplay(context)
        // endsWith allows any label prefix in front of the id.
        assertTrue(settings.findViewById<TextView>(R.id.deviceIdValue).text.endsWith(DeviceIdentity.deviceId(context)))
        val keyView = settings.findViewById<TextView>(R.id.deviceKeyValue)
        // Before the toggle, the display form of the key must not appear in the view at all.
        assertFalse(keyView.text.contains(display))
        settings.findViewById<View>(R.id.toggleKeyButton).performClick()
        assertTrue(keyView.text.endsWith(display))
        assertEquals(settings.getString(R.string.premium_status_free), settings.findViewById<TextView>(R.id.premiumStatus).text.toString())

        val sections = settings.findViewById<LinearLayout>(R.id.settingsSections)
        // Picks the first clickable TextView child whose text starts with the label; first throws
        // if no row matches, which fails the test.
        fun row(label: Int) = (0 until sections.childCount).map { sections.getChildAt(it) as TextView }
            .first { it.isClickable && it.text.startsWith(settings.getString(label)) }
        listOf(
            R.string.account_title to AccountActivity::class.java,
            R.string.epg_sources_title to EpgSourcesActivity::class.java,
            R.string.settings_data to DataSettingsActivity::class.java,
            R.string.rb_d_hidden_title to HiddenCategoriesActivity::class.java,
        ).forEach { (label, screen) ->
            row(label).performClick()
            // Each click's intent is popped right away, so every iteration checks only the
            // activity its own row started.
            assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
        // A value row flips its stored setting.
        val autoplay = PlaybackSettings.liveAutoplay(context)
        row(R.string.rb_d_live_autoplay).performClick()
        // The value is read before and after the click, so the check holds whichever way the
        // setting started.
        assertNotEquals(autoplay, PlaybackSettings.liveAutoplay(context))
    }
}
