package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dratatix.player.R
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.service.DownloadService

/**
 * Shared entry point for starting, pausing and resuming downloads. Entries
 * are keyed by refKey, so a second request for the same item is refused
 * instead of starting a duplicate, and every entry records its source URL
 * so it can be resumed later.
 */
object DownloadActions {

    /**
     * Sealed, so the when in toastFor stays exhaustive: a new Outcome will not compile until it
     * gets a message.
     */
    sealed class Outcome {
        object Started : Outcome()
        object AlreadyActive : Outcome()
        object AlreadyDownloaded : Outcome()
        object NoSpace : Outcome()
        object NoSource : Outcome()
    }

    /**
     * Finds-or-creates the LibraryEntry for [refKey], then acts on its
     * state: refuses to stack a second download onto one already in
     * progress/done, refuses new work when there is no room for a new
     * entry, and otherwise flips the entry to QUEUED and hands it to
     * DownloadService. Returns the Outcome so callers can surface their
     * own toast/fallback.
     */
    fun enqueue(
        context: Context,
        refKey: String,
        title: String,
        subtitle: String,
        section: String,
        url: String,
    ): Outcome {
        val existing = MediaLibrary.findByRefKey(context, refKey)
        // A null entry also reaches the else branch, as does any state other than READY,
        // DOWNLOADING or QUEUED.
        when (existing?.state) {
            LibraryEntry.State.READY -> return Outcome.AlreadyDownloaded
            LibraryEntry.State.DOWNLOADING, LibraryEntry.State.QUEUED -> return Outcome.AlreadyActive
            else -> Unit // other states/new: safe to (re-)enqueue below
        }
        // Only a brand-new entry needs room; an existing entry is being
        // revived, not newly added.
        if (existing == null && !MediaLibrary.hasRoomForNew(context)) {
            return Outcome.NoSpace
        }
        if (url.isBlank()) return Outcome.NoSource
        // A revived entry keeps its id, title, subtitle, section and createdAtMs; only state,
        // sourceUrl and errorCode are reset. The title, subtitle and section passed in are used
        // only for a new entry.
        val entry = existing?.copy(
            state = LibraryEntry.State.QUEUED,
            sourceUrl = url,
            errorCode = "",
        ) ?: LibraryEntry(
            id = MediaLibrary.newId(),
            kind = LibraryEntry.Kind.DOWNLOAD,
            title = title,
            subtitle = subtitle,
            section = section,
            refKey = refKey,
            state = LibraryEntry.State.QUEUED,
            createdAtMs = System.currentTimeMillis(),
            sourceUrl = url,
        )
        // Store the entry before starting the service, because the service receives only its id.
        // An entry that can't be stored is refused as a lack of space.
        if (!MediaLibrary.put(context, entry)) return Outcome.NoSpace
        DownloadService.start(context, DownloadService.intentEnqueue(context, entry.id))
        return Outcome.Started
    }

    /** Shows the standard short toast for [outcome]. */
    fun toastFor(activity: AppCompatActivity, outcome: Outcome) {
        val msg = when (outcome) {
            Outcome.Started -> R.string.download_started
            Outcome.AlreadyActive -> R.string.download_in_progress
            Outcome.AlreadyDownloaded -> R.string.download_already
            Outcome.NoSpace -> R.string.record_error_space
            Outcome.NoSource -> R.string.download_source_gone
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /** Asks DownloadService to pause the download [entryId]; [resume] restarts it. */
    fun pause(context: Context, entryId: String) {
        context.startService(DownloadService.intentPause(context, entryId))
    }

    /**
     * Re-queues [entry] and restarts DownloadService for it. Returns false
     * if the entry has no source URL to resume from.
     */
    fun resume(context: Context, entry: LibraryEntry): Boolean {
        // With no URL, nothing is changed and the caller gets false.
        if (entry.sourceUrl.isBlank()) return false
        // Flip back to QUEUED first, then start the service so it picks up
        // the entry by id.
        MediaLibrary.update(context, entry.id) { it.copy(state = LibraryEntry.State.QUEUED, errorCode = "") }
        DownloadService.start(context, DownloadService.intentEnqueue(context, entry.id))
        return true
    }

    /** Intent that opens the library screen. */
    fun libraryIntent(context: Context) = Intent(context, LibraryActivity::class.java)
}
