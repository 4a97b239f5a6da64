/*
 * Identifies a favorite by type and numeric id, plus a display name and image URL.
 */
package com.dratatix.player.data

data class FavoriteEntry(
    val type: String,
    val id: Long,
    val name: String,
    val imageUrl: String
) {
    companion object {
        const val TYPE_LIVE = "live"
        const val TYPE_MOVIE = "movie"
        const val TYPE_SERIES = "series"
    }
}
