package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.LiveChannel

private suspend fun loadChannelCategoryName(channel: LiveChannel, activity: PlayerActivity): String {
    return Catalog.categoryNameOf(activity, channel)
}
