package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.LiveChannel

/** Fetches EPG programs from one hour before to eight hours after nowSec; errors give an empty list. */
suspend fun LiveActivity.fetchEpgPrograms(channel: LiveChannel, nowSec: Long): List<EpgProgram> =
    try { Catalog.epgPrograms(this, channel, nowSec - 3600, nowSec + 8 * 3600) } catch (_: Exception) { emptyList() }
