package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.LiveChannel

// Programmes from one hour ago to four hours ahead.
private suspend fun loadEpgPrograms(
    activity: PlayerActivity,
    channel: LiveChannel,
    nowSec: Long
): List<EpgProgram> = try {
    Catalog.epgPrograms(activity, channel, nowSec - 3_600L, nowSec + 14_400L)
} catch (e: Exception) {
    emptyList()
}
