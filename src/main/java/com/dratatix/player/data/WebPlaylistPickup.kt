package com.dratatix.player.data

object WebPlaylistPickup {
    const val KIND_XTREAM = "xtream"
    const val KIND_M3U = "m3u"

    /** How long a failed pickup is remembered for this session before it is retried. */
    const val FAILURE_COOLDOWN_MS = 2 * 60_000L

    enum class Action { APPLY, SKIP_INVALID, SKIP_APPLIED, SKIP_SESSION_FAILED, SKIP_CAP }

    data class WebPlaylist(
        val id: String,
        val name: String,
        val kind: String,
        val server: String,
        val username: String,
        val password: String,
        val url: String,
        val delivered: Boolean = false,
    ) {
        /**
         * Kind matches case-insensitively, so "XTREAM" also counts.
         */
        val isXtream: Boolean get() = kind.equals(KIND_XTREAM, ignoreCase = true)
        val isM3u: Boolean get() = kind.equals(KIND_M3U, ignoreCase = true)
    }

    /** Drop failures older than [FAILURE_COOLDOWN_MS] — those playlists get retried this session. */
    fun activeSessionFailures(failedAtMs: Map<String, Long>, nowMs: Long): Set<String> =
        failedAtMs.filterValues { ts -> val age = nowMs - ts; age in 0L until FAILURE_COOLDOWN_MS }
            .keys
            .toSet()

    /** Structural tests for a playlist entry. */
    fun isWellFormed(playlist: WebPlaylist): Boolean = when {
        playlist.id.isBlank() -> false
        // Xtream needs server, username and password; a kind matching neither constant is invalid.
        playlist.isXtream -> playlist.server.isNotBlank() && playlist.username.isNotBlank() && playlist.password.isNotBlank()
        playlist.isM3u -> playlist.url.isNotBlank()
        else -> false
    }

    fun decide(
        playlist: WebPlaylist,
        appliedIds: Set<String>,
        sessionFailedIds: Set<String>,
        equivalentExists: Boolean,
        canAddNew: Boolean,
    ): Action = when {
        // Malformed entries report SKIP_INVALID even when their id is already applied or failed.
        !isWellFormed(playlist) -> Action.SKIP_INVALID
        // Applied-check precedes the in-session failure gate.
        playlist.id in appliedIds -> Action.SKIP_APPLIED
        playlist.id in sessionFailedIds -> Action.SKIP_SESSION_FAILED
        // The cap blocks only entries with no equivalent already present; an equivalent can be
        // applied even with no new slot free.
        !equivalentExists && !canAddNew -> Action.SKIP_CAP
        else -> Action.APPLY
    }
}
