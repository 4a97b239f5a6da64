package com.dratatix.player.ui

import kotlinx.coroutines.delay

// ---- Web playlist pickup ----

private const val WEB_POLL_INTERVAL_MS = 25_000L

/** Polls for playlists added from the web, once right away and then every 25 s. */
internal suspend fun PlaylistsActivity.pollWebPlaylists() {
    // This loop never returns; it ends only when the calling coroutine is cancelled during delay.
    while (true) {
        pickupWebPlaylists()
        delay(WEB_POLL_INTERVAL_MS)
    }
}
