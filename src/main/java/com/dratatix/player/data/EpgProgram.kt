package com.dratatix.player.data

/** One guide programme; times are epoch seconds, the range is [start, stop). */
data class EpgProgram(
    val title: String,
    val description: String,
    val startEpochSeconds: Long,
    val stopEpochSeconds: Long,
    val isNowPlaying: Boolean,
) {
    /** True when [nowSec] falls inside [start, stop). */
    fun covers(nowSec: Long): Boolean = nowSec in startEpochSeconds until stopEpochSeconds

    /** Fraction 0..1 elapsed at [nowSec]; null when the programme is not airing then. */
    fun progressAt(nowSec: Long): Float? =
        if (!covers(nowSec)) null
        else (nowSec - startEpochSeconds).toFloat() / (stopEpochSeconds - startEpochSeconds).toFloat()
}
