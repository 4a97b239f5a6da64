package com.dratatix.player.data

/** A provider category; M3U group titles use the title as both id and name. */
data class XtreamCategory(
    val id: String,
    val name: String,
)
