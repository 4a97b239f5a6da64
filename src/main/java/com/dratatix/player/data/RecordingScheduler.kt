/*
 * Keeps scheduled recordings as a JSON array in the app's files directory and arms an AlarmManager
 * broadcast to RecordingReceiver at each entry's start time. Every read and write of the file goes
 * through readAll and writeAll while holding one lock, so each public update is a
 * read-modify-write of the whole list. schedule writes first and arms only after the write
 * succeeds, while cancel removes the entry and then cancels its alarm outside the lock. rearmAll
 * re-arms future entries, marks closed windows missed, and returns the open ones for the caller to
 * start.
 */
package com.dratatix.player.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dratatix.player.service.RecordingReceiver
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object RecordingScheduler {

    const val ACTION_FIRE = "com.dratatix.player.action.RECORDING_FIRE"
    const val EXTRA_SCHEDULE_ID = "schedule_id"

    private const val FILE_NAME = "scheduled-recordings.json"
    /**
     * Serializes the read-modify-write cycles on the JSON file within this process; it is an
     * ordinary object monitor, so it does not coordinate with other processes.
     */
    private val lock = Any()

    fun newId(): String = UUID.randomUUID().toString()

    fun all(context: Context): List<ScheduledRecording> = synchronized(lock) {
        readAll(context)
    }

    /**
     * Each call takes the lock once through all and parses the file afresh, so results reflect the
     * latest write.
     */
    fun get(context: Context, id: String): ScheduledRecording? =
        all(context).firstOrNull { it.id == id }

    fun findForProgram(context: Context, channelKey: String, programStartMs: Long): ScheduledRecording? =
        all(context).firstOrNull {
            // The start time must match to the millisecond, and entries already marked missed are
            // skipped, so only a live schedule for that program is returned.
            it.channelKey == channelKey && it.startMs == programStartMs && !it.missed
        }

    /**
     * Persist a schedule entry (replacing one with the same id) and arm its alarm. Returns the stored
     * record, or null when the file could not be written, and then no alarm is armed.
     */
    fun schedule(context: Context, item: ScheduledRecording): ScheduledRecording? = synchronized(lock) {
        val list = readAll(context).toMutableList()
        val idx = list.indexOfFirst { it.id == item.id }
        // Replacing in place keeps the list order; a new id is appended at the end.
        if (idx >= 0) list[idx] = item else list.add(item)
        // On a failed write nothing is armed and the caller gets null.
        if (!writeAll(context, list)) return@synchronized null
        val exact = arm(context, item)
        // arm returns true only for an exact alarm, so inexact is its negation; for example, an
        // item stored with inexact = true that now arms exactly differs from the copy, and the
        // flag is cleared on disk.
        val finalRecording = item.copy(inexact = !exact)
        if (finalRecording != item) {
            // Persist the inexact flag as well.
            val again = readAll(context).toMutableList()
            val againIdx = again.indexOfFirst { it.id == item.id }
            if (againIdx >= 0) {
                again[againIdx] = finalRecording
                writeAll(context, again)
            }
        }
        finalRecording
    }

    fun cancel(context: Context, id: String) {
        synchronized(lock) {
            // An unknown id leaves the list as it was, but the file is still rewritten.
            val list = readAll(context).filterNot { it.id == id }
            writeAll(context, list)
        }
        // Runs even when no entry had that id, and outside the lock because it only touches
        // AlarmManager.
        disarm(context, id)
    }

    fun remove(context: Context, id: String) = cancel(context, id)

    /** Mark a recording as missed. */
    fun markMissed(context: Context, id: String) {
        synchronized(lock) {
            val list = readAll(context).toMutableList()
            val idx = list.indexOfFirst { it.id == id }
            // An unknown id leaves the file untouched.
            if (idx >= 0) {
                list[idx] = list[idx].copy(missed = true)
                writeAll(context, list)
            }
        }
    }

    /**
     * Re-arm pending alarms.
     * Returns the entries whose window is currently open and the entries newly marked missed
     * because their window has already closed.
     */
    fun rearmAll(context: Context): Pair<List<ScheduledRecording>, List<ScheduledRecording>> {
        val now = System.currentTimeMillis()
        val toFireNow = mutableListOf<ScheduledRecording>()
        val missedNow = mutableListOf<ScheduledRecording>()
        synchronized(lock) {
            val list = readAll(context).toMutableList()
            var changed = false
            for (i in list.indices) {
                val entry = list[i]
                if (entry.missed) continue
                // With now = 1000: stop 1000 counts as missed because the stop bound is inclusive,
                // start 900 with stop 1500 is open and returned to fire, and start 1200 is armed;
                // the exact/inexact result of arming here is not stored.
                when {
                    entry.stopMs <= now -> {
                        list[i] = entry.copy(missed = true)
                        missedNow.add(list[i])
                        changed = true
                    }
                    entry.startMs <= now -> toFireNow.add(entry)
                    else -> arm(context, entry)
                }
            }
            // The file is written only when at least one entry was newly marked missed.
            if (changed) writeAll(context, list)
        }
        return toFireNow to missedNow
    }

    private fun arm(context: Context, item: ScheduledRecording): Boolean {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
        val intent = Intent(context, RecordingReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_SCHEDULE_ID, item.id)
        // The request code is the id's hashCode; disarm rebuilds the same component, action and
        // code, and PendingIntent matching ignores extras, so it finds this alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            item.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Before Android 12 (S) exact alarms need no grant, so exact scheduling is always
        // attempted there.
        val canExact = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) true else alarmManager.canScheduleExactAlarms()
        return if (canExact) {
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    item.startMs,
                    pendingIntent
                )
                true
            } catch (_: SecurityException) {
                // If the exact call is refused, the same time is set inexactly and false is
                // reported so the entry is flagged inexact.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    item.startMs,
                    pendingIntent
                )
                false
            }
        } else {
            // Inexact delivery (no SCHEDULE_EXACT_ALARM grant). Best effort.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                item.startMs,
                pendingIntent
            )
            false
        }
    }

    private fun disarm(context: Context, id: String) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(context, RecordingReceiver::class.java)
            .setAction(ACTION_FIRE)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Uses the same version and grant check that arm uses, so callers can predict whether a new
     * schedule will be exact.
     */
    fun canScheduleExact(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        return am.canScheduleExactAlarms()
    }

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    private fun readAll(context: Context): List<ScheduledRecording> {
        val file = file(context)
        // A missing file simply means nothing is scheduled yet.
        if (!file.exists()) return emptyList()
        return try {
            val array = JSONArray(file.readText())
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.getJSONObject(index)
                    // Entries that parseEntry rejects are dropped and the rest are kept.
                    parseEntry(obj)?.let(::add)
                }
            }
        } catch (_: Exception) {
            // Unreadable or malformed JSON yields an empty list, and a later update then writes
            // whatever list the caller built from that empty result.
            emptyList()
        }
    }

    private fun writeAll(context: Context, entries: List<ScheduledRecording>): Boolean {
        val array = JSONArray()
        entries.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("sourceId", item.sourceId)
                put("channelId", item.channelId)
                put("channelName", item.channelName)
                put("channelIcon", item.channelIcon)
                put("channelKey", item.channelKey)
                put("categoryId", item.categoryId)
                put("categoryName", item.categoryName)
                put("streamUrl", item.streamUrl)
                put("programTitle", item.programTitle)
                put("startMs", item.startMs)
                put("stopMs", item.stopMs)
                put("createdAtMs", item.createdAtMs)
                put("inexact", item.inexact)
                put("missed", item.missed)
            })
        }
        // A failed write leaves the old file, and returns false.
        return try {
            file(context).writeText(array.toString())
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun parseEntry(json: JSONObject): ScheduledRecording? {
        // A missing or blank id rejects the entry; every other field falls back to the org.json
        // defaults of "", 0 or false.
        val id = json.optString("id").ifBlank { return null }
        return ScheduledRecording(
            id = id,
            sourceId = json.optString("sourceId"),
            channelId = json.optLong("channelId"),
            channelName = json.optString("channelName"),
            channelIcon = json.optString("channelIcon"),
            channelKey = json.optString("channelKey"),
            categoryId = json.optString("categoryId"),
            categoryName = json.optString("categoryName"),
            streamUrl = json.optString("streamUrl"),
            programTitle = json.optString("programTitle"),
            startMs = json.optLong("startMs"),
            stopMs = json.optLong("stopMs"),
            createdAtMs = json.optLong("createdAtMs"),
            inexact = json.optBoolean("inexact"),
            missed = json.optBoolean("missed")
        )
    }
}
