package com.dratatix.player.ui

import com.dratatix.player.data.Catalog

private suspend fun isResumeAdult(activity: PlayerActivity): Boolean = try {
    activity.resumeId in Catalog.adultVodIds(activity)
} catch (e: Exception) {
    false
}
