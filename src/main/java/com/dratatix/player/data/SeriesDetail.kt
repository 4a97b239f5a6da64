package com.dratatix.player.data

/** Detailed series metadata; [seasons] maps a season number to its episodes, in season order. */
data class SeriesDetail(
    val id: Long,
    val name: String,
    val coverUrl: String,
    val year: Int?,
    val rating: String,
    val genre: String,
    val plot: String,
    val seasons: Map<Int, List<Episode>>,
    val trailerUrl: String = "",
)
