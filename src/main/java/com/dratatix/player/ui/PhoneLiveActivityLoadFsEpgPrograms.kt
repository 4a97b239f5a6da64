package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.LiveChannel

/** Programas del EPG para el fullscreen: de 1 h antes a 4 h después; vacío si falla. */
suspend fun loadFsEpgPrograms(activity: PhoneLiveActivity, ch: LiveChannel, nowSec: Long): List<EpgProgram> {
    return try {
        // Window in seconds: nowSec - 3600 to nowSec + 14400. Any exception gives an empty list.
        Catalog.epgPrograms(activity, ch, nowSec - 3600, nowSec + 4 * 3600)
    } catch (e: Exception) {
        emptyList()
    }
}
