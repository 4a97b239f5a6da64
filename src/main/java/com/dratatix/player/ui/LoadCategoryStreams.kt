package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.LiveChannel

private suspend fun loadCategoryStreams(
    channel: LiveChannel,
    activity: PlayerActivity
): List<LiveChannel> = try {
    if (channel.categoryId.isBlank()) emptyList()
    else Catalog.liveStreams(activity, channel.categoryId)
} catch (e: Exception) {
    emptyList()
}
