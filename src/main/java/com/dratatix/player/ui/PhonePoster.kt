package com.dratatix.player.ui

/** Item de la galería de cards. */
data class PhonePoster(
    val id: Long,
    val title: String,
    val imageUrl: String,
    val rating: String
)
