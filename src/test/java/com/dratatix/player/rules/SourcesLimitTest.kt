/*
 * Checks LicenseManager's source limit against what SourcesStore holds and what LicenseStore
 * saved: one source on the free plan, eight with a paid key, and a saved state signed under
 * another device key counting as free. SecretBox.init runs before each test, ahead of every store
 * call.
 */
package com.dratatix.player.rules

import android.app.Application
import android.content.Context
import com.dratatix.player.data.DeviceIdentity
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.LicenseRules.PremiumState
import com.dratatix.player.data.LicenseRules.Via
import com.dratatix.player.data.LicenseStore
import com.dratatix.player.data.SecretBox
import com.dratatix.player.data.SourcesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SourcesLimitTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() = SecretBox.init(c)

    @Test fun freePlanAllowsOneSourceAndUpdatesOfIt() {
        // With true as the second argument the call is for an update, which stays allowed once the
        // single free slot is used.
        assertTrue(LicenseManager.canAddNewSource(c, false))
        SourcesStore.addXtream(c, "A", "http://p.tv/", "joe", "pw")
        assertFalse(LicenseManager.canAddNewSource(c, false))
        assertTrue(LicenseManager.canAddNewSource(c, true))
        // The same login typed again replaces the stored one.
        SourcesStore.addXtream(c, "A2", " p.tv ", " joe", "pw2")
        assertEquals(1, SourcesStore.all(c).size)
    }

    @Test fun paidKeyAllowsEightSources() {
        LicenseStore.save(c, PremiumState(active = true, via = Via.PAID_KEY))
        // Seven distinct URLs still leave room; the eighth makes canAddNewSource false, so the
        // paid limit is 8.
        repeat(7) { SourcesStore.addM3u(c, "", "http://l/$it.m3u", emptyList(), false) }
        assertTrue(LicenseManager.canAddNewSource(c, false))
        SourcesStore.addM3u(c, "", "http://l/7.m3u", emptyList(), false)
        assertFalse(LicenseManager.canAddNewSource(c, false))
    }

    @Test fun stateSignedUnderAnotherDeviceKeyCountsAsFree() {
        LicenseStore.save(c, PremiumState(active = true, via = Via.PAID_KEY))
        // After the device key changes, the saved paid state no longer checks out and the limit
        // falls back to the free one.
        DeviceIdentity.regenerateDeviceKey(c)
        assertEquals(1, LicenseManager.sourceLimit(c))
    }
}
