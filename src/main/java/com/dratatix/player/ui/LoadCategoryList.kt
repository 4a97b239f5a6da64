package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.XtreamCategory

/**
 * Loads the movies or series category list from the catalog.
 */
suspend fun BrowseActivity.loadCategoryList(): List<XtreamCategory> =
    if (kind == "vod") Catalog.vodCategories(this) else Catalog.seriesCategories(this)
