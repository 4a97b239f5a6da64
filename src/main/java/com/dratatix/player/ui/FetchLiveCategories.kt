package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.XtreamCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches live categories off the main thread, mapping any exception to an empty list. */
suspend fun LiveActivity.fetchLiveCategories(): List<XtreamCategory> {
    return withContext(Dispatchers.IO) {
        // Any exception from the catalog call becomes an empty list instead of reaching the
        // caller.
        try { Catalog.liveCategories(this@fetchLiveCategories) } catch (_: Exception) { emptyList() }
    }
}
