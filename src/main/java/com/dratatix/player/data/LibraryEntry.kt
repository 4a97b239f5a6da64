/*
 * Holds one library row, a recording or download, whose state and progress fields feed the derived
 * activity flag and progress percentage.
 */
package com.dratatix.player.data

/**
 * One row in the library list: a recording or a download, with a snapshot of its progress.
 */
data class LibraryEntry(
    val id: String,
    val kind: Kind,
    val title: String,
    val subtitle: String = "",
    val categoryName: String = "",
    val section: String = "",
    val refKey: String = "",
    val channelKey: String = "",
    val sourceId: String = "",
    val state: State = State.QUEUED,
    val createdAtMs: Long = 0L,
    val durationMs: Long = 0L,
    val sizeBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val doneSegments: Set<Int> = emptySet(),
    val totalSegments: Int = 0,
    val playPath: String = "",
    val sourceUrl: String = "",
    val workPath: String = "",
    val errorCode: String = "",
) {
    /**
     * A queued entry counts as active; PAUSED, READY and FAILED do not.
     */
    val isActive: Boolean get() = state == State.RECORDING || state == State.DOWNLOADING || state == State.QUEUED
    /**
     * Segment counts win when totalSegments is positive, since doneSegments is a set and repeated
     * indices count once. Otherwise byte counts are used. With both totals zero the result is 0.
     */
    fun progressPercent(): Int =
        if (totalSegments > 0) GrabLogic.percent(doneSegments.size, totalSegments)
        else if (totalBytes > 0) GrabLogic.percent(sizeBytes, totalBytes) else 0

    enum class Kind { RECORDING, DOWNLOAD }
    enum class State { QUEUED, RECORDING, DOWNLOADING, PAUSED, READY, FAILED }
}
