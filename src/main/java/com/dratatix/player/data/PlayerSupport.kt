/*
 * Builds the DefaultLoadControl the live players share, sized from
 * PlaybackSettings.DEFAULT_BUFFER_SECONDS.
 */
package com.dratatix.player.data

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

/** Shared ExoPlayer setup for the live players. */
object PlayerSupport {

    /**
     * Live buffering: playback starts after 1.5 s of media (3 s after a stall) and the buffer
     * grows up to [PlaybackSettings.DEFAULT_BUFFER_SECONDS].
     */
    fun liveLoadControl(): LoadControl {
        val maxMs = PlaybackSettings.DEFAULT_BUFFER_SECONDS * 1000
        // The arguments are minimum buffer, maximum buffer, buffer to start and buffer to restart
        // after a stall, so the minimum is half the maximum in ms.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(maxMs / 2, maxMs, 1_500, 3_000)
            .build()
    }
}
