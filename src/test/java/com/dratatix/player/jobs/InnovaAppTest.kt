/*
 * Checks effects that apply across the app. The diagnostics log already holds its start event
 * before any screen runs. SettingsActivity opened in phone mode uses swipe-to-reveal transient
 * system bars, while the same screen in TV mode does not. DeviceModeStore is switched between the
 * two launches, so each screen picks up its own mode.
 */
package com.dratatix.player.jobs

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 36: the app start, diagnostics log started and phone-mode screens immersive on resume. */
class InnovaAppTest : JobTestBase() {

    @Test
    fun appStartsDiagnosticsAndPhoneScreensHideTheBars() {
        // No activity is launched before this check, so the start event must have been written
        // while the application was being created for the test.
        assertTrue(FsDiagnostics.readText(context)!!.contains("event=diag_start version=1.0"))

        firstRunDone(DeviceMode.PHONE)
        val phone = launch(SettingsActivity::class.java)
        assertEquals(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(phone.window, phone.window.decorView).systemBarsBehavior,
        )
        // The mode changes only after the phone screen has been checked; the TV screen is a
        // separate activity launched under the new mode.
        firstRunDone(DeviceMode.TV)
        val tv = launch(SettingsActivity::class.java)
        assertNotEquals(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(tv.window, tv.window.decorView).systemBarsBehavior,
        )
    }
}
