/*
 * Carries one poster card's data; the adapters here read title, meta and imageUrl.
 */
package com.dratatix.player.ui

data class PosterEntry(
    val id: Long,
    val title: String,
    val meta: String,
    val imageUrl: String,
)
