package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.LiveChannel

// Programmes from one hour ago to eight hours ahead.
private suspend fun loadEpgProgramsForDialog(
    activity: PlayerActivity,
    channel: LiveChannel,
    nowSec: Long
): List<EpgProgram> = try {
    Catalog.epgPrograms(activity, channel, nowSec - 3_600L, nowSec + 28_800L)
} catch (e: Exception) {
    emptyList()
}
