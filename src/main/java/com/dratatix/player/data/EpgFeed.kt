package com.dratatix.player.data

/** One XMLTV URL to merge into the guide; [offsetMinutes] shifts its start and stop times. */
data class EpgFeed(
    val url: String,
    val offsetMinutes: Int,
)
