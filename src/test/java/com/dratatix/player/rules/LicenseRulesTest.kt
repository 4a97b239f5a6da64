/*
 * Checks the pure licensing rules in LicenseRules against a fixed clock: the key format and its
 * check character, when a saved PremiumState counts as premium for each Via, the grace window
 * after expiry, trial day counts and who may use unlimited. Each test builds its states through
 * the state helper, so only via, expiry and active vary from case to case.
 */
package com.dratatix.player.rules

import com.dratatix.player.data.LicenseRules
import com.dratatix.player.data.LicenseRules.PremiumState
import com.dratatix.player.data.LicenseRules.Via
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseRulesTest {
    private val rules = LicenseRules
    /**
     * A fixed epoch second, so expiries are written as offsets from it and the boundary cases (now
     * - grace, now - 1) land on exact seconds.
     */
    private val now = 1_700_000_000L
    /**
     * Read from LicenseRules, so the grace boundary tests follow any change to the grace length.
     */
    private val grace = rules.GRACE_SECONDS

    private fun state(via: Via, until: Long?, active: Boolean = true) =
        PremiumState(active = active, via = via, validUntilEpochSec = until)

    @Test fun keyFromBodyAppendsCheckCharInGroupsOfFour() {
        // 0 + 1 + ... + 10 = 55, 55 % 32 = 23 -> 'Z'
        assertEquals("INNV-ABCD-EFGH-JKLZ", rules.keyFromBody("abcdefghjkl"))
        // 31 * 11 = 341, 341 % 32 = 21 -> 'X'
        assertEquals('X', rules.checkChar("99999999999"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun keyFromBodyRejectsLetterOutsideAlphabet() {
        // The body is valid apart from its letter O, and the test expects an exception here rather
        // than a false result.
        rules.keyFromBody("ABCDEFGHJKO")
    }

    @Test fun isValidKeyChecksPrefixGroupsAlphabetAndCheckChar() {
        // Surrounding spaces and lower case are accepted; each of the next lines breaks one rule:
        // a wrong check character, a wrong prefix, groups of five and three, and a letter O.
        assertTrue(rules.isValidKey("  innv-abcd-efgh-jklz "))
        assertFalse(rules.isValidKey("INNV-ABCD-EFGH-JKLA"))
        assertFalse(rules.isValidKey("INNX-ABCD-EFGH-JKLZ"))
        assertFalse(rules.isValidKey("INNV-ABCDE-FGH-JKLZ"))
        assertFalse(rules.isValidKey("INNV-OBCD-EFGH-JKLZ"))
    }

    @Test fun paidKeyNeedsOnlyActive() {
        // A paid key ignores validUntil even when it lies in the past; only active matters.
        assertTrue(rules.isPremiumEffective(state(Via.PAID_KEY, now - 1), now))
        assertFalse(rules.isPremiumEffective(state(Via.PAID_KEY, null, active = false), now))
        assertFalse(rules.isPremiumEffective(null, now))
    }

    @Test fun ownAccountStaysPremiumThroughGrace() {
        // The grace boundary is inclusive: an expiry exactly grace seconds ago still counts, and
        // one second more does not.
        val lastGraceSecond = state(Via.OWN_ACCOUNT, now - grace)
        assertTrue(rules.isPremiumEffective(lastGraceSecond, now))
        assertTrue(rules.isInGrace(lastGraceSecond, now))
        val pastGrace = state(Via.OWN_ACCOUNT, now - grace - 1)
        assertFalse(rules.isPremiumEffective(pastGrace, now))
        assertFalse(rules.isInGrace(pastGrace, now))
        // A state that has not yet expired is not in grace.
        assertFalse(rules.isInGrace(state(Via.OWN_ACCOUNT, now), now))
        // For OWN_ACCOUNT a null expiry means no end, unlike TRIAL below, where null is not
        // premium.
        assertTrue(rules.isPremiumEffective(state(Via.OWN_ACCOUNT, null), now))
    }

    @Test fun trialEndsAtItsDateWithoutGrace() {
        // A trial is valid through its expiry second and gets no grace at all.
        assertTrue(rules.isPremiumEffective(state(Via.TRIAL, now), now))
        assertFalse(rules.isPremiumEffective(state(Via.TRIAL, now - 1), now))
        assertFalse(rules.isPremiumEffective(state(Via.TRIAL, null), now))
        assertFalse(rules.isInGrace(state(Via.TRIAL, now - 1), now))
    }

    @Test fun trialDaysLeftRoundsUpAndPrefersServerCount() {
        // 86_401 seconds is one day and a second, so it rounds up to 2; exactly 86_400 gives 1; a
        // past expiry gives 0; a trialDaysLeft already set in the state wins; a non-trial state
        // gives -1.
        assertEquals(2, rules.trialDaysLeft(state(Via.TRIAL, now + 86_401), now))
        assertEquals(1, rules.trialDaysLeft(state(Via.TRIAL, now + 86_400), now))
        assertEquals(0, rules.trialDaysLeft(state(Via.TRIAL, now - 5), now))
        assertEquals(5, rules.trialDaysLeft(state(Via.TRIAL, now).copy(trialDaysLeft = 5), now))
        assertEquals(-1, rules.trialDaysLeft(state(Via.PAID_KEY, now + 86_400), now))
    }

    @Test fun unlimitedOnlyForActiveOwnAccount() {
        // Unlimited needs both an active state and OWN_ACCOUNT; the unlimited flag alone is not
        // enough.
        assertTrue(rules.isUnlimitedQualified(PremiumState(active = true, via = Via.OWN_ACCOUNT, unlimited = true)))
        assertFalse(rules.isUnlimitedQualified(PremiumState(active = true, via = Via.PAID_KEY, unlimited = true)))
        assertFalse(rules.isUnlimitedQualified(PremiumState(active = false, via = Via.OWN_ACCOUNT, unlimited = true)))
    }
}
