package com.dratatix.player.data

/**
 * A future program window scheduled for recording. Persisted as JSON in
 * `filesDir/scheduled-recordings.json`.
 *
 * Channel info is stored with the entry at schedule time.
 */
data class ScheduledRecording(
    val id: String,
    val sourceId: String,
    val channelId: Long,
    val channelName: String,
    val channelIcon: String,
    val channelKey: String,
    val categoryId: String,
    val categoryName: String,
    val streamUrl: String,
    val programTitle: String,
    val startMs: Long,
    val stopMs: Long,
    val createdAtMs: Long,
    /** `true` when the alarm could only be armed inexactly. */
    val inexact: Boolean = false,
    /** `true` once the recording has been marked missed. */
    val missed: Boolean = false
)
