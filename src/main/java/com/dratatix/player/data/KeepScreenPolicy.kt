package com.dratatix.player.data

import androidx.media3.common.Player

/** When a player screen keeps the display awake. */
object KeepScreenPolicy {

    /** Only while playback is wanted and the player is buffering or playing, not idle or ended. */
    fun keepScreenOn(playWhenReady: Boolean, playbackState: Int): Boolean =
        playWhenReady && (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)
}
