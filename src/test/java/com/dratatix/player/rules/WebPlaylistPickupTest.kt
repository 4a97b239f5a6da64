/*
 * Checks the pure decisions of WebPlaylistPickup: in which order decide picks a skip reason or
 * APPLY, which playlists count as well formed for their kind, and which recorded session failures
 * are still active.
 */
package com.dratatix.player.rules

import com.dratatix.player.data.WebPlaylistPickup
import com.dratatix.player.data.WebPlaylistPickup.Action
import com.dratatix.player.data.WebPlaylistPickup.WebPlaylist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WebPlaylistPickupTest {
    private val pickup = WebPlaylistPickup
    private fun xtream(id: String = "w1", kind: String = "xtream", password: String = "pw") =
        WebPlaylist(id, "Web", kind, "http://s", "u", password, "")

    @Test fun decideOrder() {
        val p = xtream()
        val ids = setOf("w1")
        // An invalid playlist is skipped even when every other argument would let it through.
        assertEquals(Action.SKIP_INVALID, pickup.decide(xtream(password = ""), ids, ids, true, true))
        // With w1 in both sets, the first set wins (SKIP_APPLIED); with w1 only in the second set
        // it gives SKIP_SESSION_FAILED; with neither, both false flags give SKIP_CAP and either
        // true flag gives APPLY.
        assertEquals(Action.SKIP_APPLIED, pickup.decide(p, ids, ids, false, false))
        assertEquals(Action.SKIP_SESSION_FAILED, pickup.decide(p, emptySet(), ids, false, false))
        assertEquals(Action.SKIP_CAP, pickup.decide(p, emptySet(), emptySet(), false, false))
        assertEquals(Action.APPLY, pickup.decide(p, emptySet(), emptySet(), true, false))
        assertEquals(Action.APPLY, pickup.decide(p, emptySet(), emptySet(), false, true))
    }

    @Test fun wellFormedByKind() {
        // The kind is matched without regard to case, other kinds are rejected, and a blank id is
        // rejected.
        assertTrue(pickup.isWellFormed(xtream(kind = "XTREAM")))
        assertFalse(pickup.isWellFormed(xtream(kind = "stalker")))
        assertFalse(pickup.isWellFormed(xtream(id = " ")))
        // An m3u entry needs only its last field, and a blank one fails even when the server
        // fields are filled in.
        assertTrue(pickup.isWellFormed(WebPlaylist("m", "M", "m3u", "", "", "", "http://l.m3u")))
        assertFalse(pickup.isWellFormed(WebPlaylist("m", "M", "m3u", "http://s", "u", "p", " ")))
    }

    @Test fun failuresExpireAfterCooldown() {
        val now = 1_000_000L
        val cooldown = WebPlaylistPickup.FAILURE_COOLDOWN_MS
        // A failure exactly one cooldown old has expired, one a millisecond newer is still active,
        // and one stamped in the future is dropped.
        val failed = mapOf("recent" to now - cooldown + 1, "expired" to now - cooldown, "future" to now + 5)
        assertEquals(setOf("recent"), pickup.activeSessionFailures(failed, now))
    }
}
