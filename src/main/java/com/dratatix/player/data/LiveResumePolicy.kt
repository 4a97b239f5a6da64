package com.dratatix.player.data

/**
 * Foreground-resume decision for Live TV.
 *
 * Plain process-lifecycle rule with no sleep-duration heuristic: returning to
 * the foreground resumes what the user was watching, regardless of how long
 * the app was away.
 * - No channel or a user pause → do nothing.
 * - [sessionBroken] → re-prepare the session.
 * - A session that is not set to play → play.
 */
object LiveResumePolicy {

    fun onForeground(
        userPaused: Boolean,
        hasChannel: Boolean,
        sessionBroken: Boolean,
        playWhenReady: Boolean,
    ): LiveResumeAction = when {
        // Order matters: a user pause beats even a broken session, and a broken session is
        // re-prepared rather than just played.
        !hasChannel || userPaused -> LiveResumeAction.NONE
        sessionBroken -> LiveResumeAction.REPREPARE
        // A healthy session already set to play needs nothing, so it falls through to NONE.
        !playWhenReady -> LiveResumeAction.PLAY
        else -> LiveResumeAction.NONE
    }

    /** Pure predicate for restoring the last channel. */
    fun shouldRestoreLastChannel(
        sessionWasPlaying: Boolean,
        savedSourceId: String?,
        activeSourceId: String?,
        channelAvailable: Boolean,
    ): Boolean =
        sessionWasPlaying && savedSourceId != null && savedSourceId == activeSourceId && channelAvailable
}
