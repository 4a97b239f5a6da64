package com.dratatix.player.data

/** The programme airing now on a channel: title and [start, stop) in epoch seconds. */
data class EpgNow(
    val title: String,
    val startEpochSeconds: Long,
    val stopEpochSeconds: Long,
) {
    /** Fraction 0..1 elapsed at [nowSec]; null outside [start, stop). */
    fun progressAt(nowSec: Long): Float? =
        if (nowSec !in startEpochSeconds until stopEpochSeconds) null
        else (nowSec - startEpochSeconds).toFloat() / (stopEpochSeconds - startEpochSeconds).toFloat()
}
