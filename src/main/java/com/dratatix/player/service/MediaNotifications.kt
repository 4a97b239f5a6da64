/*
 * Creates one low-importance channel for media tasks and builds ongoing service notifications on
 * it; ensureChannel must run before a notification from builder is posted, because from Android
 * 8.0 a notification on a missing channel is not shown.
 */
package com.dratatix.player.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dratatix.player.R

object MediaNotifications {

    const val CHANNEL_ID = "innova_media_tasks"

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26, so older versions need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Repeat calls stop here, leaving the existing channel as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_media),
            NotificationManager.IMPORTANCE_LOW
        )
        nm.createNotificationChannel(ch)
    }

    fun builder(context: Context, title: String, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_innova)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
}
