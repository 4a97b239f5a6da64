/*
 * Keeps a capped text log of fullscreen diagnostics in app file storage, and falls back to shared
 * preferences when a write fails. Each append rewrites the whole file under a lock and stamps each
 * line with elapsed time and a sequence number. If earlier writes failed, a recovery line carrying
 * the failure count goes in first, and the count is then reset. Failures are kept as at most ten
 * short entries plus a pending count; readText and lineCount use these only when the file is
 * missing or blank. appendGlobal needs init to have run first.
 */
package com.dratatix.player.data

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Persistent fullscreen diagnostics in `filesDir/fs-diagnostics.txt`.
 */
object FsDiagnostics {
    /**
     * The file holds at most this many non-blank lines, and the oldest are dropped first.
     */
    const val MAX_LINES = 400
    private const val FILE_NAME = "fs-diagnostics.txt"
    private const val BACKUP_PREFS = "innova_fs_diag_backup"
    private const val KEY_BACKUP_ENTRIES = "entries"
    private const val KEY_PENDING_FAILS = "pending_fails"
    private const val MAX_BACKUP_ENTRIES = 10
    private val lock = Any()
    private val backupLock = Any()
    /**
     * Starts at 0, so the first stamped line gets seq=1. It is held only in memory, so numbering
     * restarts with each process.
     */
    private val seq = AtomicInteger(0)

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun start(context: Context, versionName: String) {
        append(context, FsLog.diagStartLine(versionName))
    }

    /** Appends using the context captured by init(). No-op before init(). */
    fun appendGlobal(line: String) {
        val ctx = appContext ?: return
        append(ctx, line)
    }

    private fun file(context: Context): File =
        File(context.applicationContext.filesDir, FILE_NAME)

    fun append(context: Context, line: String) {
        val ctx = context.applicationContext
        try {
            synchronized(lock) {
                val f = file(ctx)
                val lines = if (f.exists()) {
                    // Blank lines are dropped so they never count toward MAX_LINES.
                    f.readLines().filter { it.isNotBlank() }
                } else {
                    emptyList()
                }
                val addition = ArrayList<String>(2)
                val pending = pendingFailures(ctx)
                // The pending count is read before the write but cleared only after writeText
                // succeeds. If the write throws, the count survives and recordFailure adds one to
                // it.
                if (pending > 0) {
                    addition.add(stamped("event=diag_recovered" + FsLog.kv("fails" to pending)))
                }
                addition.add(stamped(line))
                // For example, 399 old lines plus a recovery line and the new line make 401, and
                // takeLast keeps the newest 400.
                val kept = (lines + addition).takeLast(MAX_LINES)
                // The whole file is rewritten on every call, so each append costs time in
                // proportion to the file size.
                f.writeText(kept.joinToString("\n", postfix = "\n"))
                if (pending > 0) clearPendingFailures(ctx)
            }
        } catch (e: Exception) {
            recordFailure(ctx, e)
        }
    }

    fun readText(context: Context): String? =
        try {
            val f = file(context.applicationContext)
            val fromFile = if (f.exists()) f.readText().takeIf { it.isNotBlank() } else null
            // Backup entries appear only when the file is absent or blank, each prefixed with
            // event=diag_write_failed.
            fromFile ?: backupEntries(context).takeIf { it.isNotEmpty() }?.joinToString("\n", postfix = "\n") {
                "event=diag_write_failed $it"
            }
        } catch (_: Exception) {
            null
        }

    fun lineCount(context: Context): Int =
        try {
            val f = file(context.applicationContext)
            val fileLines = if (f.exists()) f.readLines().count { it.isNotBlank() } else 0
            // Uses the backup entry count only when the file has no non-blank lines.
            if (fileLines > 0) fileLines else backupEntries(context).size
        } catch (_: Exception) {
            0
        }

    private fun stamped(line: String): String =
        FsLog.stamp(line, seq.incrementAndGet(), SystemClock.elapsedRealtime())

    private fun recordFailure(context: Context, error: Exception) {
        try {
            synchronized(backupLock) {
                val prefs = context.getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE)
                val entry =
                    "t=${SystemClock.elapsedRealtime()} ${FsLog.oneLine(error.javaClass.simpleName, 60)}: ${FsLog.oneLine(error.message, 80)}"
                // Keeps the newest ten entries, so an eleventh failure drops the oldest one.
                val existing = backupEntries(context).toMutableList().apply { add(entry) }.takeLast(MAX_BACKUP_ENTRIES)
                prefs.edit()
                    .putString(KEY_BACKUP_ENTRIES, existing.joinToString("\n"))
                    .putInt(KEY_PENDING_FAILS, prefs.getInt(KEY_PENDING_FAILS, 0) + 1)
                    .apply()
            }
        } catch (_: Exception) {
            /* diagnostics must never throw */
        }
    }

    private fun backupEntries(context: Context): List<String> =
        try {
            context.getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_BACKUP_ENTRIES, null)
                ?.split("\n")
                ?.filter { it.isNotBlank() }
                .orEmpty()
        } catch (_: Exception) {
            emptyList()
        }

    private fun pendingFailures(context: Context): Int =
        try {
            context.getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE).getInt(KEY_PENDING_FAILS, 0)
        } catch (_: Exception) {
            0
        }

    private fun clearPendingFailures(context: Context) {
        try {
            context.getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_PENDING_FAILS, 0).apply()
        } catch (_: Exception) {
            /* ignore */
        }
    }
}
