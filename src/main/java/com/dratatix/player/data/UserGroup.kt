package com.dratatix.player.data

/** A user-defined channel category. */
data class UserGroup(
    val id: String,
    val name: String,
    val channelKeys: List<String>
)
