package com.dratatix.player.data

/** A user-added XMLTV guide source, as [EpgSourcesStore] keeps it. */
data class EpgSourceEntry(
    val id: String,
    val name: String,
    val url: String,
    val offsetMinutes: Int,
)
