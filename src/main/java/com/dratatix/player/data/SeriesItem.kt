package com.dratatix.player.data

/**
 * One series row of a catalogue list. aliases defaults to empty, so callers may leave it out.
 */
data class SeriesItem(
    val id: Long,
    val name: String,
    val coverUrl: String,
    val backdropUrl: String,
    val year: Int?,
    val rating: String,
    val genre: String,
    val plot: String,
    val categoryId: String,
    val aliases: String = "",
)
