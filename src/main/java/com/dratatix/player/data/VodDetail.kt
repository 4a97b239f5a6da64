package com.dratatix.player.data

/** Detailed movie metadata. */
data class VodDetail(
    val id: Long,
    val name: String,
    val posterUrl: String,
    val backdropUrl: String,
    val year: Int?,
    val rating: String,
    val genre: String,
    val plot: String,
    val cast: String,
    val director: String,
    val duration: String,
    val containerExtension: String,
    val trailerUrl: String = ""
)
