package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.LiveChannel

/** Loads EPG programmes from an hour before now to eight hours ahead; empty on failure. */
internal suspend fun loadExploredPrograms(
    activity: LiveActivity,
    channel: LiveChannel,
    nowSec: Long,
): List<EpgProgram> =
    try {
        // A throwing fetch yields an empty list. For nowSec 10000 the window is 6400 to 38800.
        Catalog.epgPrograms(activity, channel, nowSec - 3600, nowSec + 8 * 3600)
    } catch (_: Exception) {
        emptyList()
    }
