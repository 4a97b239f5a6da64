package com.dratatix.player.ui

import com.dratatix.player.data.Catalog

private suspend fun loadAdultCategoryIdsForZapList(
    activity: PlayerActivity
): Set<String> = try {
    Catalog.adultLiveCategoryIds(activity)
} catch (e: Exception) {
    emptySet()
}
