package com.dratatix.player.ui

import android.content.Context
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.GrabLogic
import com.dratatix.player.data.GroupsStore
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.service.RecordingService

/**
 * Single place that knows how to start/stop a recording, applying the space and parental checks.
 */
object RecordActions {

    /** Runs [onAllowed] if the category is not parental-blocked or is already unlocked; otherwise asks for the PIN. */
    fun ensureCategoryAllowed(activity: AppCompatActivity, categoryName: String, onAllowed: () -> Unit) {
        val blocked = ParentalStore.blockedCategoryNames(activity)
        // Blank category names are never gated. The name is lowercased before lookup, so the
        // blocked set is matched as lowercase names. An unlocked session skips the PIN.
        if (categoryName.isBlank() || categoryName.lowercase() !in blocked || ParentalStore.isUnlocked(activity)) {
            onAllowed()
            return
        }
        // onAllowed runs only when the prompt reports success. A wrong or cancelled PIN does
        // nothing.
        ParentalGate.promptPin(activity) { if (it) onAllowed() }
    }

    /**
     * Starts a "record now" grab for [channel]. [programTitle], when set, names the entry and [stopAtMs],
     * when in the future, ends it. Returns the new entry id, or null if recording could not start.
     */
    fun startNow(
        activity: AppCompatActivity,
        channel: LiveChannel,
        categoryName: String,
        programTitle: String = "",
        stopAtMs: Long = 0L,
    ): String? {
        val liveUrl = Catalog.liveUrl(activity, channel)
        if (liveUrl.isBlank()) {
            Toast.makeText(activity, R.string.record_error_source, Toast.LENGTH_LONG).show(); return null
        }
        // Both checks run before the entry is written, so a failed start leaves nothing in the
        // library.
        if (!MediaLibrary.hasRoomForNew(activity)) {
            Toast.makeText(activity, R.string.record_error_space, Toast.LENGTH_LONG).show(); return null
        }
        val now = System.currentTimeMillis()
        val entry = LibraryEntry(
            id = MediaLibrary.newId(), kind = LibraryEntry.Kind.RECORDING,
            title = programTitle.ifBlank { channel.name }, subtitle = channel.name,
            categoryName = categoryName, section = "live", channelKey = GroupsStore.keyOf(channel),
            sourceId = Catalog.activeSource(activity)?.id.orEmpty(),
            state = LibraryEntry.State.RECORDING, createdAtMs = now,
        )
        // The entry is stored before the service starts, so the id passed in the intent already
        // exists; one that can't be stored is refused as a lack of space.
        if (!MediaLibrary.put(activity, entry)) {
            Toast.makeText(activity, R.string.record_error_space, Toast.LENGTH_LONG).show(); return null
        }
        // A stopAtMs of 0 or in the past falls back to the end of GrabLogic's window for now.
        val endMs = if (stopAtMs > now) stopAtMs else GrabLogic.windowForNow(now).stopEpochMs
        RecordingService.start(activity, RecordingService.intentRecordNow(activity, entry.id, liveUrl, endMs))
        Toast.makeText(activity, R.string.record_started, Toast.LENGTH_SHORT).show()
        return entry.id
    }

    /** Stops a running record-now grab. */
    fun stop(context: Context, entryId: String) {
        context.startService(RecordingService.intentStop(context, entryId))
    }
}
