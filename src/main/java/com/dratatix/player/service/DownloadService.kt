/*
 * Runs a foreground service that downloads library entries one at a time, oldest first, taking the
 * work from MediaLibrary rather than from the intents. An enqueue intent starts a single worker
 * coroutine. The worker keeps picking the oldest DOWNLOAD entry in QUEUED or DOWNLOADING state,
 * passes it to GrabEngine with a Control callback, and writes the outcome back to the library.
 * When no entry is left, the service leaves the foreground and stops itself. A pause sets a
 * per-entry AtomicBoolean in stopFlags, which the engine polls through shouldStop; currentEntryId
 * tells onStartCommand whether the paused entry is the active one.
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
import com.dratatix.player.data.GrabEngine
import com.dratatix.player.data.GrabLogic
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.ui.LibraryActivity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Cola FIFO secuencial de descargas (por createdAtMs), una a la vez: se toman
 * las entradas QUEUED o DOWNLOADING. Pausa = StopFlag → PAUSED (no se borra
 * el trabajo parcial).
 */
class DownloadService : Service() {

    /**
     * The SupervisorJob keeps a failed child from cancelling the scope, and blocking network and
     * disk work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var worker: Job? = null
    private val engine = GrabEngine()
    /**
     * Keyed by entry id. process puts a fresh flag here for each run and removes it at the end;
     * onDestroy sets every flag.
     */
    private val stopFlags = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Volatile because the worker writes it on IO threads while onStartCommand reads it on the
     * main thread.
     */
    @Volatile
    private var currentEntryId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaNotifications.ensureChannel(this)
        when (intent?.action) {
            ACTION_ENQUEUE -> ensureWorker()
            ACTION_PAUSE -> {
                // For the active entry, the flag makes shouldStop return true, so the engine ends
                // with Stopped and process marks the entry PAUSED.
                val id = intent.getStringExtra(EXTRA_ENTRY_ID).orEmpty()
                stopFlags[id]?.set(true)
                // Si no es la activa (en cola), pásala a PAUSED directamente.
                if (id != currentEntryId) {
                    // Only a QUEUED entry is changed; an entry in any other state is returned
                    // unchanged.
                    MediaLibrary.update(this, id) {
                        if (it.state == LibraryEntry.State.QUEUED) it.copy(state = LibraryEntry.State.PAUSED) else it
                    }
                }
                // No worker has been launched in this instance, so nothing would stop the service
                // otherwise. It goes to the foreground first, as a start() through
                // startForegroundService requires before the service ends.
                if (worker == null) {
                    startForeground(NOTIF_ID, idleNotification())
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
        // After a kill the service is not recreated, but the queue is still stored in MediaLibrary
        // and resumes on the next enqueue.
        return START_NOT_STICKY
    }

    private fun ensureWorker() {
        // Repeated enqueues are no-ops while the worker is active, because it rereads the library
        // on each pass and picks up new entries.
        if (worker?.isActive == true) return
        startForeground(NOTIF_ID, idleNotification())
        worker = scope.launch {
            try {
                while (true) {
                    // For example, a QUEUED entry created at 100 and a DOWNLOADING entry created
                    // at 50: the one at 50 runs first, so an interrupted download resumes before
                    // newer work.
                    val next = MediaLibrary.all(this@DownloadService)
                        .filter {
                            it.kind == LibraryEntry.Kind.DOWNLOAD &&
                                (it.state == LibraryEntry.State.QUEUED ||
                                    it.state == LibraryEntry.State.DOWNLOADING)
                        }
                        .minByOrNull { it.createdAtMs } ?: break
                    process(next.id)
                }
            } finally {
                // Runs both when the loop breaks on an empty queue and when onDestroy cancels the
                // worker.
                currentEntryId = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    private suspend fun process(entryId: String) {
        // An entry deleted after it was queued is skipped, and the loop queries the library again.
        val entry = MediaLibrary.get(this, entryId) ?: return
        currentEntryId = entryId
        val stop = AtomicBoolean(false)
        stopFlags[entryId] = stop

        // A blank source fails at once with errorCode "source", before anything is created on
        // disk.
        if (entry.sourceUrl.isBlank()) {
            MediaLibrary.update(this, entryId) { it.copy(state = LibraryEntry.State.FAILED, errorCode = "source") }
            currentEntryId = null
            return
        }

        MediaLibrary.update(this, entryId) { it.copy(state = LibraryEntry.State.DOWNLOADING, errorCode = "") }
        val isHls = GrabLogic.classifyUrl(entry.sourceUrl) == GrabLogic.UrlKind.HLS
        // HLS work goes into a directory named by the id; any other download goes into one
        // "<id>.part" file that is renamed when it completes.
        val workPath = if (isHls) {
            File(MediaLibrary.downloadsDir(this), entryId).apply { mkdirs() }
        } else {
            File(MediaLibrary.downloadsDir(this), "$entryId.part")
        }
        MediaLibrary.update(this, entryId) { it.copy(workPath = workPath.absolutePath) }

        // A snapshot of the space used by every other entry, taken once before the transfer and
        // reused by onBytes.
        val usedByOthers = MediaLibrary.all(this)
            .filter { it.id != entryId }.sumOf { it.sizeBytes }
        val cap = MediaLibrary.capBytes(this)
        var lastUi = 0L

        val result = engine.download(entry.sourceUrl, workPath, object : GrabEngine.Control {
            // Also stops when the entry has been deleted from the library mid-transfer.
            override fun shouldStop() = stop.get() ||
                MediaLibrary.get(this@DownloadService, entryId) == null

            // Compares the reported total with the cap, using the usedByOthers snapshot.
            override fun onBytes(totalBytes: Long): Boolean =
                GrabLogic.fitsInCap(usedByOthers, cap, totalBytes)

            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                val now = System.currentTimeMillis()
                // lastUi starts at 0, so the first call writes. A call 1000 ms after the last
                // write returns early, and one 1500 ms after writes. The library and the
                // notification change at most once every 1.5 s.
                if (now - lastUi < 1500) return  // throttle a la UI/notif
                lastUi = now
                MediaLibrary.update(this@DownloadService, entryId) {
                    it.copy(sizeBytes = downloadedBytes, totalBytes = totalBytes)
                }
                updateNotification(entry, downloadedBytes, totalBytes)
            }

            // Segment progress is not throttled and is written on every call.
            override fun onSegments(done: Set<Int>, total: Int) {
                MediaLibrary.update(this@DownloadService, entryId) {
                    it.copy(doneSegments = done, totalSegments = total)
                }
            }
        })

        when (result) {
            is GrabEngine.Result.Completed -> {
                if (isHls) {
                    val index = File(workPath, "index.m3u8")
                    // Counts every file under the work directory recursively, so the segments and
                    // the index are both included.
                    val size = workPath.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
                    MediaLibrary.update(this, entryId) {
                        it.copy(
                            state = LibraryEntry.State.READY,
                            playPath = index.absolutePath,
                            sizeBytes = size,
                            errorCode = "",
                        )
                    }
                } else {
                    // A missing or unlisted extension falls back to mp4; for example, "webm" gives
                    // "mp4".
                    val ext = GrabLogic.extensionOf(entry.sourceUrl)
                        .takeIf { it in setOf("mp4", "ts", "mkv", "m4v", "mov") } ?: "mp4"
                    val base = GrabLogic.safeFileBase(entry.title, "descarga")
                    // The first eight id characters keep names distinct when titles match, for
                    // example "Clip-1a2b3c4d.mp4".
                    val finalFile = File(MediaLibrary.downloadsDir(this), "$base-${entryId.take(8)}.$ext")
                    // If the rename fails, playPath points at the .part file itself; workPath is
                    // cleared either way.
                    val out = if (workPath.renameTo(finalFile)) finalFile else workPath
                    MediaLibrary.update(this, entryId) {
                        it.copy(state = LibraryEntry.State.READY, playPath = out.absolutePath,
                            sizeBytes = out.length(), workPath = "", errorCode = "")
                    }
                }
            }
            is GrabEngine.Result.Stopped -> {
                val cur = MediaLibrary.get(this, entryId)
                // A null entry means it was deleted, which is itself a stop cause, so no state is
                // written.
                if (cur != null) {
                    MediaLibrary.update(this, entryId) { it.copy(state = LibraryEntry.State.PAUSED) }
                    // Los datos descargados quedan en disco.
                }
            }
            is GrabEngine.Result.Failed -> {
                if (MediaLibrary.get(this, entryId) != null) {
                    MediaLibrary.update(this, entryId) {
                        it.copy(state = LibraryEntry.State.FAILED, errorCode = result.code)
                    }
                }
            }
        }
        // Clearing both makes a later pause for this id take the not-active branch in
        // onStartCommand.
        stopFlags.remove(entryId)
        currentEntryId = null
    }

    /** Expuesto para la progress notification actualizable; se llama desde onProgress. */
    fun updateNotification(entry: LibraryEntry, done: Long, total: Long) {
        // A percent of -1 marks an unknown total: the bar turns indeterminate and the text leaves
        // out the percentage.
        val pct = if (total > 0) GrabLogic.percent(done, total) else -1
        val text = "${entry.title} · ${GrabLogic.humanSize(done)}" +
            if (pct >= 0) " · $pct%" else ""
        val notif = MediaNotifications.builder(this, getString(R.string.notif_download_title), text)
            .setContentIntent(libraryIntent())
            .setProgress(100, pct.coerceAtLeast(0), pct < 0)
            .build()
        // Reusing NOTIF_ID replaces the foreground notification instead of adding a second one.
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notif)
    }

    private fun idleNotification(): Notification =
        MediaNotifications.builder(this, getString(R.string.notif_download_title),
            getString(R.string.notif_download_preparing))
            .setContentIntent(libraryIntent())
            .build()

    private fun libraryIntent(): PendingIntent {
        val i = Intent(this, LibraryActivity::class.java)
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent.
        return PendingIntent.getActivity(this, 0, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onDestroy() {
        // Setting the flags lets an engine loop that polls shouldStop end, besides cancelling the
        // coroutine.
        stopFlags.values.forEach { it.set(true) }
        worker?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val NOTIF_ID = 7200
        const val ACTION_ENQUEUE = "com.dratatix.player.dl.ACTION_ENQUEUE"
        const val ACTION_PAUSE = "com.dratatix.player.dl.ACTION_PAUSE"
        const val EXTRA_ENTRY_ID = "entry_id"

        /**
         * The entry id extra is not read on enqueue, because the worker chooses entries from the
         * library.
         */
        fun intentEnqueue(context: Context, entryId: String) =
            Intent(context, DownloadService::class.java)
                .setAction(ACTION_ENQUEUE).putExtra(EXTRA_ENTRY_ID, entryId)

        fun intentPause(context: Context, entryId: String) =
            Intent(context, DownloadService::class.java)
                .setAction(ACTION_PAUSE).putExtra(EXTRA_ENTRY_ID, entryId)

        fun start(context: Context, intent: Intent) {
            // On API 26 and later this calls startForegroundService, which is why every path in
            // onStartCommand reaches startForeground.
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
