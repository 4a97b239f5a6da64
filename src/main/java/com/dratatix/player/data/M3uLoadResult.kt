package com.dratatix.player.data

/**
 * Result of loading an M3U playlist: the channels, the number of skipped
 * lines, and whether the result came from the cache.
 */
data class M3uLoadResult(
    val channels: List<LiveChannel>,
    val skippedLines: Int,
    val fromCache: Boolean,
)
