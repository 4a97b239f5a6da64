package com.dratatix.player.data

/** A single entry from a parsed M3U playlist. */
data class M3uItem(
    val name: String,
    val url: String,
    val tvgId: String,
    val logoUrl: String,
    val group: String,
)
