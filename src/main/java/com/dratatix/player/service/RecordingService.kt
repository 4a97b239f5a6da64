/*
 * Runs recordings as a foreground service. Each start intent does one of three things: records
 * into an existing library entry, turns a due schedule into a new entry and records it, or stops
 * one recording. Every recording is a coroutine in jobs with its own stop flag, and its title in
 * titles drives the single shared notification. GrabEngine writes the stream to a file while the
 * library entry is updated with size and duration, then closed as READY or FAILED. The service
 * stops itself once jobs is empty, checked after each command and after each recording ends.
 */
package com.dratatix.player.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.GrabEngine
import com.dratatix.player.data.GrabLogic
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.data.RecordingScheduler
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.ui.LibraryActivity
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grabaciones en primer plano: "grabar ahora" (la entrada ya la creó RecordActions) y las
 * programadas que dispara RecordingReceiver. Cada grabación escribe el stream en un .ts de
 * `grabaciones/` hasta el fin de su ventana o hasta que se pide parar; varias pueden correr a la vez.
 */
class RecordingService : Service() {

    /**
     * Bookkeeping (jobs, titles) runs on the main thread; the engine does its I/O on Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * One engine serves every running recording.
     */
    private val engine = GrabEngine()
    /**
     * jobs, stopFlags and titles are keyed by library entry id and touched only on the main
     * thread; launchRecording fills them and its finally block empties them.
     */
    private val jobs = HashMap<String, Job>()
    /**
     * An AtomicBoolean per recording, because the engine's control reads it on an IO thread while
     * stop() and onDestroy set it on the main thread.
     */
    private val stopFlags = HashMap<String, AtomicBoolean>()

    /** Titles of the running recordings by entry id; the notification shows the newest. */
    private val titles = LinkedHashMap<String, String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaNotifications.ensureChannel(this)
        when (intent?.action) {
            ACTION_RECORD_NOW -> {
                // Started with startForegroundService: startForeground comes first, whatever follows.
                startForeground(NOTIF_ID, notification(getString(R.string.notif_recording_title), null))
                // A blank entry id launches nothing, and stopIfIdle below then ends the service.
                val entryId = intent.getStringExtra(EXTRA_ENTRY_ID).orEmpty()
                if (entryId.isNotBlank()) {
                    launchRecording(
                        entryId,
                        intent.getStringExtra(EXTRA_URL).orEmpty(),
                        intent.getLongExtra(EXTRA_STOP_AT_MS, 0L),
                    )
                }
            }
            ACTION_FIRE -> {
                startForeground(NOTIF_ID, notification(getString(R.string.notif_recording_title), null))
                fire(intent.getStringExtra(RecordingScheduler.EXTRA_SCHEDULE_ID).orEmpty())
            }
            // Stop does not call startForeground: it only sets a running flag or closes the entry
            // in the library.
            ACTION_STOP -> stop(intent.getStringExtra(EXTRA_ENTRY_ID).orEmpty())
        }
        // launchRecording puts the job in jobs before its coroutine body runs, so a recording just
        // launched keeps the service alive at this check.
        stopIfIdle()
        // START_NOT_STICKY: a killed process is not restarted for these commands, and entries it
        // left in RECORDING are closed by stop() when it is asked for them.
        return START_NOT_STICKY
    }

    /** Turns a due schedule into a library entry and records it until the schedule's end. */
    private fun fire(scheduleId: String) {
        // An unknown schedule id, or one already marked missed, starts nothing.
        val schedule = RecordingScheduler.get(this, scheduleId) ?: return
        if (schedule.missed) return
        val now = System.currentTimeMillis()
        // A schedule whose stop time has passed by the time it fires is marked missed and not
        // recorded.
        if (schedule.stopMs <= now) {
            RecordingScheduler.markMissed(this, scheduleId)
            return
        }
        // Xtream schedules keep no stream URL: it is built again from their source and channel.
        val channel = LiveChannel(
            id = schedule.channelId,
            name = schedule.channelName,
            iconUrl = schedule.channelIcon,
            categoryId = schedule.categoryId,
            streamUrl = schedule.streamUrl,
        )
        // The source's current details are used while the source still exists; otherwise the saved
        // stream URL is used.
        val url = SourcesStore.byId(this, schedule.sourceId)
            ?.let { Catalog.liveUrlFor(it, channel) } ?: schedule.streamUrl
        val entry = LibraryEntry(
            id = MediaLibrary.newId(),
            kind = LibraryEntry.Kind.RECORDING,
            title = schedule.programTitle.ifBlank { schedule.channelName },
            subtitle = schedule.channelName,
            categoryName = schedule.categoryName,
            section = "live",
            channelKey = schedule.channelKey,
            sourceId = schedule.sourceId,
            state = LibraryEntry.State.RECORDING,
            createdAtMs = now,
        )
        MediaLibrary.put(this, entry)
        // The schedule is used up: from now on the library lists the recording itself.
        RecordingScheduler.remove(this, scheduleId)
        // The recording runs to the schedule's own stop time, not the fixed "record now" length.
        launchRecording(entry.id, url, schedule.stopMs)
    }

    /**
     * A running recording only gets its flag set, and the notification changes to "stopping" with
     * no stop action; the job's own end finishes the entry.
     */
    private fun stop(entryId: String) {
        val flag = stopFlags[entryId]
        if (flag != null) {
            flag.set(true)
            notify(getString(R.string.record_stopping), null)
            return
        }
        // Not running in this process (it was killed): the entry is closed with what was written.
        MediaLibrary.update(this, entryId) {
            // Entries not in RECORDING state are returned unchanged, so stopping a finished entry
            // changes nothing.
            if (it.state != LibraryEntry.State.RECORDING) it
            else if (it.playPath.isNotBlank() && File(it.playPath).length() > 0L) {
                it.copy(state = LibraryEntry.State.READY, sizeBytes = File(it.playPath).length())
            } else {
                it.copy(state = LibraryEntry.State.FAILED, errorCode = "network")
            }
        }
    }

    private fun launchRecording(entryId: String, url: String, stopAtMs: Long) {
        // A second start for the same entry id is ignored while the first is running.
        if (jobs.containsKey(entryId)) return
        val stop = AtomicBoolean(false)
        stopFlags[entryId] = stop
        // The job is stored before it starts. Its finally block clears all three maps and
        // refreshes or stops the service however record ends, including by cancellation.
        jobs[entryId] = scope.launch {
            try {
                record(entryId, url, stopAtMs, stop)
            } finally {
                jobs.remove(entryId)
                stopFlags.remove(entryId)
                titles.remove(entryId)
                showNewest()
                stopIfIdle()
            }
        }
    }

    private suspend fun record(entryId: String, url: String, stopAtMs: Long, stop: AtomicBoolean) {
        // A deleted entry records nothing.
        val entry = withContext(Dispatchers.IO) { MediaLibrary.get(this@RecordingService, entryId) } ?: return
        // Without a URL the entry fails with "source" and no file is created.
        if (url.isBlank()) {
            withContext(Dispatchers.IO) {
                MediaLibrary.update(this@RecordingService, entryId) {
                    it.copy(state = LibraryEntry.State.FAILED, errorCode = "source")
                }
            }
            return
        }
        // Set only once a recording really starts, so the notification names it and offers its
        // stop action.
        titles[entryId] = entry.title
        showNewest()

        // e.g. the title "News: 9/10" with an id starting "3f2a9c01" gives "News_
        // 9_10-3f2a9c01.ts" in the recordings directory.
        val file = File(
            MediaLibrary.recordingsDir(this),
            GrabLogic.safeFileBase(entry.title, "grabacion") + "-" + entryId.take(8) + ".ts",
        )
        val startedAt = System.currentTimeMillis()
        val result = withContext(Dispatchers.IO) {
            // The path is stored first, so a stop after a crash still finds what was written.
            MediaLibrary.update(this@RecordingService, entryId) {
                it.copy(state = LibraryEntry.State.RECORDING, playPath = file.absolutePath, sourceUrl = url, errorCode = "")
            }
            // Other entries' sizes are summed once before recording, so the cap check below counts
            // only this file's growth.
            val usedByOthers = MediaLibrary.all(this@RecordingService)
                .filter { it.id != entryId }.sumOf { it.sizeBytes }
            val cap = MediaLibrary.capBytes(this@RecordingService)
            var lastUi = 0L
            engine.record(url, file, stopAtMs, object : GrabEngine.Control {
                // Deleting the entry from the library also stops its recording.
                override fun shouldStop() = stop.get() ||
                    MediaLibrary.get(this@RecordingService, entryId) == null

                // True while usedByOthers plus the bytes written so far fit the library cap; e.g.
                // others at 900 MB under a 1,000 MB cap with 150 MB written gives false.
                override fun onBytes(totalBytes: Long): Boolean =
                    GrabLogic.fitsInCap(usedByOthers, cap, totalBytes)

                // Library writes are limited to one per 1.5 s; lastUi starts at 0, so the first
                // report is always written.
                override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                    val now = System.currentTimeMillis()
                    if (now - lastUi < 1500) return
                    lastUi = now
                    MediaLibrary.update(this@RecordingService, entryId) {
                        it.copy(sizeBytes = downloadedBytes, durationMs = now - startedAt)
                    }
                }
            })
        }

        withContext(Dispatchers.IO) {
            if (MediaLibrary.get(this@RecordingService, entryId) == null) {
                // Deleted while recording: the file written since goes too.
                file.delete()
                return@withContext
            }
            // The final state comes from what reached the disk, not from the engine result alone.
            val size = file.length()
            val duration = System.currentTimeMillis() - startedAt
            MediaLibrary.update(this@RecordingService, entryId) {
                when {
                    // Something was written: the recording can be played, partial or not.
                    size > 0L -> it.copy(
                        state = LibraryEntry.State.READY,
                        sizeBytes = size,
                        durationMs = duration,
                        errorCode = if (result is GrabEngine.Result.Failed) "partial_" + result.code else "",
                    )
                    // Nothing was written and the engine failed, so its own code is kept.
                    result is GrabEngine.Result.Failed ->
                        it.copy(state = LibraryEntry.State.FAILED, errorCode = result.code)
                    else -> it.copy(state = LibraryEntry.State.FAILED, errorCode = "network")
                }
            }
            // An empty file is removed, so a FAILED entry leaves no empty file behind.
            if (size == 0L) file.delete()
        }
    }

    /**
     * Called after every command and every finished recording; it ends the foreground state and
     * the service only when no job remains.
     */
    private fun stopIfIdle() {
        if (jobs.isNotEmpty()) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Shows the newest running recording, with a stop action for it. */
    private fun showNewest() {
        // titles keeps insertion order, so the last entry is the most recently started recording;
        // with none left, the notification is not changed.
        val newest = titles.entries.lastOrNull() ?: return
        notify(newest.value, newest.key)
    }

    private fun notify(text: String, entryId: String?) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notification(text, entryId))
    }

    private fun notification(text: String, entryId: String?): Notification {
        // Tapping the notification opens LibraryActivity.
        val builder = MediaNotifications.builder(this, getString(R.string.notif_recording_title), text)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, LibraryActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
        if (entryId != null) {
            // Using the entry id's hash as request code gives each recording its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            val stopIntent = PendingIntent.getService(
                this, entryId.hashCode(), intentStop(this, entryId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(0, getString(R.string.record_stop_short), stopIntent)
        }
        return builder.build()
    }

    override fun onDestroy() {
        // Flags stop the engine cooperatively; cancel alone may not interrupt blocking I/O.
        stopFlags.values.forEach { it.set(true) }
        // Cleared first, so the jobs' cleanup posts no notification after the service is gone.
        titles.clear()
        // Cancelling the scope ends every job, and their finally blocks still run on the way out.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val NOTIF_ID = 7300
        private const val ACTION_RECORD_NOW = "com.dratatix.player.rec.ACTION_RECORD_NOW"
        private const val ACTION_FIRE = "com.dratatix.player.rec.ACTION_FIRE"
        private const val ACTION_STOP = "com.dratatix.player.rec.ACTION_STOP"
        private const val EXTRA_ENTRY_ID = "entry_id"
        private const val EXTRA_URL = "url"
        private const val EXTRA_STOP_AT_MS = "stop_at_ms"

        /** Records [url] into the existing library entry [entryId] until [stopAtMs]. */
        fun intentRecordNow(context: Context, entryId: String, url: String, stopAtMs: Long) =
            Intent(context, RecordingService::class.java)
                .setAction(ACTION_RECORD_NOW)
                .putExtra(EXTRA_ENTRY_ID, entryId)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_STOP_AT_MS, stopAtMs)

        /** Starts the scheduled recording [scheduleId] (RecordingScheduler). */
        fun intentFire(context: Context, scheduleId: String) =
            Intent(context, RecordingService::class.java)
                .setAction(ACTION_FIRE).putExtra(RecordingScheduler.EXTRA_SCHEDULE_ID, scheduleId)

        /**
         * Used by the notification's stop action.
         */
        fun intentStop(context: Context, entryId: String) =
            Intent(context, RecordingService::class.java)
                .setAction(ACTION_STOP).putExtra(EXTRA_ENTRY_ID, entryId)

        /**
         * Uses startForegroundService, which is why the record and fire paths call startForeground
         * first in onStartCommand.
         */
        fun start(context: Context, intent: Intent) {
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
