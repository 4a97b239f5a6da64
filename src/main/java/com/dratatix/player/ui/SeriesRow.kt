package com.dratatix.player.ui

import com.dratatix.player.data.Episode

/** One row in the series episode list: a season header or an episode tile. */
sealed class SeriesRow {
    /**
     * These are data classes, so rows with equal fields compare equal.
     */
    data class SeasonHeader(val label: String) : SeriesRow()

    data class EpisodeRow(val episode: Episode) : SeriesRow()
}
