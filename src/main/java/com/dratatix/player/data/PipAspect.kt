package com.dratatix.player.data

/**
 * Pure helper for the video Picture-in-Picture aspect ratio. Android only accepts a PiP
 * width:height between 1:2.39 and 2.39:1, so an extreme video size is clamped to the boundary
 * before building PictureInPictureParams.
 */
object PipAspect {

    /** Clamped (numerator, denominator) ready for `Rational(n, d)`; falls back to 16:9. */
    fun clamp(width: Int, height: Int): Pair<Int, Int> {
        // Zero or negative sizes fall back to 16:9.
        if (width <= 0 || height <= 0) return 16 to 9
        val ratio = width.toDouble() / height.toDouble()
        return when {
            ratio > 2.39 -> 239 to 100   // 2.39:1
            // 0.4184 is about 1/2.39; e.g. 1000x2600 (0.385) returns 100 to 239.
            ratio < 0.4184 -> 100 to 239 // 1:2.39
            else -> width to height
        }
    }
}
