@file:JvmName("PlaybackSettingsKt")

package com.dratatix.player.data

/** Sort live channels by [mode] ("name" A-Z, "number" by channel number, anything else unchanged). */
fun sortChannels(channels: List<LiveChannel>, mode: String): List<LiveChannel> = when (mode) {
    "name" -> channels.sortedBy { it.name.lowercase() }
    "number" -> channels.sortedWith(compareBy({ it.num ?: Int.MAX_VALUE }, { it.name.lowercase() }))
    else -> channels
}

/** Sort VOD items by [mode] ("name" A-Z, "year" newest first, "rating" highest first, anything else unchanged). */
fun sortMovies(movies: List<VodItem>, mode: String): List<VodItem> = when (mode) {
    "name" -> movies.sortedBy { it.name.lowercase() }
    "year" -> movies.sortedWith(compareByDescending<VodItem> { it.year ?: 0 }.thenBy { it.name.lowercase() })
    "rating" -> movies.sortedWith(
        compareByDescending<VodItem> { it.rating.toFloatOrNull() ?: 0f }.thenBy { it.name.lowercase() }
    )
    else -> movies
}

/** Sort series items by [mode] (same modes as [sortMovies]). */
fun sortSeries(series: List<SeriesItem>, mode: String): List<SeriesItem> = when (mode) {
    "name" -> series.sortedBy { it.name.lowercase() }
    "year" -> series.sortedWith(compareByDescending<SeriesItem> { it.year ?: 0 }.thenBy { it.name.lowercase() })
    "rating" -> series.sortedWith(
        compareByDescending<SeriesItem> { it.rating.toFloatOrNull() ?: 0f }.thenBy { it.name.lowercase() }
    )
    else -> series
}
