package com.dratatix.player.data

/** A normalized live channel. */
data class LiveChannel(
    val id: Long,
    val name: String,
    val iconUrl: String,
    val categoryId: String,
    val num: Int? = null,                  // provider channel number, when present
    val epgChannelId: String = "",         // EPG channel id; "" if unknown
    val streamUrl: String = "",            // full stream URL when known; "" otherwise
    val archiveDays: Int = 0,              // catch-up window in days; 0 = no archive available
) {
    /**
     * Catch-up is offered only for a positive window; 0 and negative day counts both mean none.
     */
    val hasArchive: Boolean get() = archiveDays > 0
}
