package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.LiveChannel

/** Programas del EPG para el diálogo: de 1 h antes a 8 h después; vacío si falla. */
suspend fun showEpgDialogPrograms(activity: PhoneLiveActivity, ch: LiveChannel, nowSec: Long): List<EpgProgram> {
    return try {
        // Same as the fullscreen window but up to nowSec + 28800, eight hours ahead.
        Catalog.epgPrograms(activity, ch, nowSec - 3600, nowSec + 8 * 3600)
    } catch (e: Exception) {
        emptyList()
    }
}
