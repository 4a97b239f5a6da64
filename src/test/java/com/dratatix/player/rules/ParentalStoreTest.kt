/*
 * Runs ParentalStore on a Robolectric application context and checks its PIN rules: the default
 * adult PIN works only until an own PIN is set, saved blocks and the start lock take effect only
 * while an own PIN exists, and clearing the PIN wipes those settings. Each test begins by
 * expecting that no own PIN is set.
 */
package com.dratatix.player.rules

import android.app.Application
import android.content.Context
import com.dratatix.player.data.ParentalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParentalStoreTest {
    private val store = ParentalStore
    private val c: Context = RuntimeEnvironment.getApplication()

    @Test fun defaultPinWorksOnlyUntilOwnPinIsSet() {
        // verifyEffectivePin accepts the default while no own PIN exists, but verifyPin checks
        // only an own PIN and so rejects it.
        assertTrue(store.verifyEffectivePin(c, store.DEFAULT_ADULT_PIN))
        assertFalse(store.verifyPin(c, store.DEFAULT_ADULT_PIN))
        store.setPin(c, "4321")
        assertFalse(store.verifyEffectivePin(c, store.DEFAULT_ADULT_PIN))
        assertTrue(store.verifyEffectivePin(c, "4321"))
        // A longer PIN that starts with the right digits fails, so the whole string must match.
        assertFalse(store.verifyPin(c, "43210"))
    }

    @Test fun blocksApplyOnlyWithOwnPinWhichUnlocksUntilLock() {
        store.setBlockedSections(c, setOf(store.SECTION_MOVIES))
        store.setRequireAtStart(c, true)
        // The blocks and the start lock are saved but not enforced before a PIN exists.
        assertFalse(store.isSectionBlocked(c, store.SECTION_MOVIES))
        assertFalse(store.requireAtStart(c))
        assertTrue(store.isUnlocked(c))
        store.setPin(c, "4321")
        assertTrue(store.isSectionBlocked(c, store.SECTION_MOVIES))
        assertFalse(store.isSectionBlocked(c, store.SECTION_LIVE))
        assertTrue(store.requireAtStart(c))
        // Setting a PIN leaves the store unlocked; only lock() locks it, and markUnlocked opens it
        // again.
        assertTrue(store.isUnlocked(c))
        store.lock(c)
        assertFalse(store.isUnlocked(c))
        store.markUnlocked(c)
        assertTrue(store.isUnlocked(c))
    }

    @Test fun clearPinWipesBlocksSoANewPinStartsClean() {
        store.setPin(c, "4321")
        store.setBlockedSections(c, setOf(store.SECTION_LIVE))
        store.setBlockedCategoryNames(c, setOf("Adult"))
        store.setRequireAtStart(c, true)
        store.clearPin(c)
        // After clearPin the default PIN is accepted again.
        assertTrue(store.verifyEffectivePin(c, store.DEFAULT_ADULT_PIN))
        store.setPin(c, "5555")
        // Blocks saved under the old PIN do not carry over to the new one.
        assertEquals(emptySet<String>(), store.blockedSections(c))
        assertEquals(emptySet<String>(), store.blockedCategoryNames(c))
        assertFalse(store.requireAtStart(c))
    }

    @Test fun categoryNamesAreStoredLowercaseWithoutBlanks() {
        store.setBlockedCategoryNames(c, setOf("Adult XXX", " "))
        // Names are lowercased and the blank entry is dropped.
        assertEquals(setOf("adult xxx"), store.blockedCategoryNames(c))
    }
}
