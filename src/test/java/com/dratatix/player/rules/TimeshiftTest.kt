/*
 * Checks Timeshift with fixed epoch seconds: how a replay URL is built, how the archive days come
 * out of the raw panel fields, which programmes may be replayed, and how a window start is clamped
 * to the archive.
 */
package com.dratatix.player.rules

import com.dratatix.player.data.Timeshift
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeshiftTest {
    private val now = 1_000_005_000L

    @Test fun urlEncodesCredentialsAndRoundsMinutesUp() {
        val start = 1_700_000_000L // 2023-11-14 22:13:20 UTC
        // 1801 seconds is 30 minutes and one second, so it rounds up to 31; the base is trimmed
        // and its trailing slashes dropped; space, + and / are escaped; the start is written in
        // UTC as yyyy-MM-dd:HH-mm.
        assertEquals(
            "http://p.tv:8080/timeshift/j%20d/p%2Bw%2F1/31/2023-11-14:22-13/42.ts",
            Timeshift.url(" http://p.tv:8080// ", "j d", "p+w/1", 42, start, start + 1801),
        )
    }

    @Test fun archiveDaysFromRawFields() {
        // A flag of " YES " is accepted after trimming, a negative day count with the archive on
        // gives 1, and a flag of "0" gives 0 whatever the days.
        assertEquals(7, Timeshift.archiveDays("1", "7"))
        assertEquals(1, Timeshift.archiveDays(" YES ", "-3"))
        assertEquals(0, Timeshift.archiveDays("0", "7"))
    }

    @Test fun onlyEndedProgrammesInsideArchiveArePlayable() {
        // A stop equal to now is playable; a stop after now, a start more than one day back, a
        // zero-length programme and zero archive days are not.
        assertTrue(Timeshift.isPlayable(now - 3600, now, now, 1))
        assertFalse(Timeshift.isPlayable(now - 3600, now + 1, now, 1))
        assertFalse(Timeshift.isPlayable(now - 86_401, now - 80_000, now, 1))
        assertFalse(Timeshift.isPlayable(now - 100, now - 100, now, 1))
        assertFalse(Timeshift.isPlayable(now - 3600, now - 60, now, 0))
    }

    @Test fun clampMovesStartUpToHourFlooredCutoff() {
        // now - 1 day = 999_918_600, floored to 999_918_000
        assertEquals(999_918_000L, Timeshift.clampWindowStart(999_000_000L, now, 1))
        // A start already inside the window is kept, and zero archive days leave any start
        // unchanged.
        assertEquals(999_950_000L, Timeshift.clampWindowStart(999_950_000L, now, 1))
        assertEquals(5L, Timeshift.clampWindowStart(5L, now, 0))
    }
}
