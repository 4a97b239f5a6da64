package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.LiveChannel

// Falls back to the category's channels when the full list can't be loaded.
private suspend fun loadAllLiveStreams(
    activity: PlayerActivity,
    byCategory: List<LiveChannel>
): List<LiveChannel> = try {
    Catalog.liveStreams(activity, null)
} catch (e: Exception) {
    byCategory
}
