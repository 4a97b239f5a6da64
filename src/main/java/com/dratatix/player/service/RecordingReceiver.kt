package com.dratatix.player.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.dratatix.player.data.RecordingScheduler

/**
 * Receptor de los disparadores de grabación programada:
 *  - RECORDING_FIRE: llegó la hora de una grabación programada.
 *  - BOOT_COMPLETED: tras reiniciar el dispositivo, reprograma todo.
 */
class RecordingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            RecordingScheduler.ACTION_FIRE -> {
                // A missing extra becomes an empty string, and blank ids are ignored.
                val id = intent.getStringExtra(RecordingScheduler.EXTRA_SCHEDULE_ID).orEmpty()
                if (id.isNotBlank()) fire(context, id)
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                // Reprograma y, si alguna graba ya mismo, la dispara.
                val (toFire, _) = RecordingScheduler.rearmAll(context)
                // Each due schedule is started on its own, and because fire catches its own
                // failure, one failure does not stop the rest.
                toFire.forEach { fire(context, it.id) }
            }
        }
    }

    private fun fire(context: Context, id: String) {
        // startForegroundService can throw, for example when background starts are not allowed.
        try {
            ContextCompat.startForegroundService(context, RecordingService.intentFire(context, id))
        } catch (_: Exception) {
            // Si no se puede lanzar el servicio, la grabación se marca como perdida.
            RecordingScheduler.markMissed(context, id)
        }
    }
}
