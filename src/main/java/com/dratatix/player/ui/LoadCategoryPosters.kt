package com.dratatix.player.ui

import com.dratatix.player.data.BrowsePrefs
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.sortMovies
import com.dratatix.player.data.sortSeries

/** Loads the posters for one category (and caches the full item list). */
suspend fun BrowseActivity.loadCategoryPosters(categoryId: String): List<BrowseActivity.RbPoster> {
    // Read before the recent check, which does not use it.
    val mode = BrowsePrefs.sortMode(this, kind)
    // The recent category bypasses the catalog.
    if (categoryId == "__recent__") {
        return recentPosters()
    }
    // A blank id becomes null, so the catalog is asked without a category.
    val catId = categoryId.takeIf { it.isNotBlank() }
    return if (kind == "vod") {
        // The sorted full list replaces fullMovies on every load, so it follows the last category
        // loaded.
        fullMovies = Catalog.vodStreams(this, catId).sortMovies(mode)
        fullMovies.map { toPoster(it) }
    } else {
        fullSeries = Catalog.seriesList(this, catId).sortSeries(mode)
        fullSeries.map { toPoster(it) }
    }
}
