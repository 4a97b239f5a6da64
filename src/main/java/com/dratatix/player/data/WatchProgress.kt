package com.dratatix.player.data

import android.content.Context
import org.json.JSONObject

/**
 * Persistent "continue watching" + playback-resume store, shared by all three modes.
 *
 * One key per (kind, id) — saving again overwrites, so each title keeps its LATEST position
 * and never piles up duplicates.
 *
 * Also works for LIVE items: a live item has no duration, so it's recorded with dur=0 via
 * [touchLive]. It shows up in [recent] but never gets a resume position or an in-progress
 * fraction — see [progressFraction]/[resumePositionMs].
 *
 * Stored as a single JSON map in SharedPreferences: {"vod:12345": {title,image,pos,dur,at}, ...}.
 * [recent] returns at most [MAX_RECENT] entries per kind.
 */
object WatchProgress {
    const val KIND_VOD = "vod"
    const val KIND_SERIES = "series"
    const val KIND_LIVE = "live"

    private const val PREFS = "innova_watch_progress"
    private const val MAX_RECENT = 30

    /**
     * The kind prefix keeps the same id distinct across vod, series and live. The colon also lets
     * recent and clearHistory match one kind by prefix.
     */
    private fun key(kind: String, id: Long) = "$kind:$id"

    private fun loadAll(context: Context): JSONObject {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("entries", null) ?: return JSONObject()
        // Unparsable stored text resets history to empty instead of throwing.
        return try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
    }

    private fun saveAll(context: Context, root: JSONObject) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("entries", root.toString()).apply()
    }

    /** Upsert [positionMs]/[durationMs] for one title; keeps the previous image if [imageUrl] is blank. */
    @Synchronized
    fun setProgress(context: Context, kind: String, id: Long, title: String, imageUrl: String, positionMs: Long, durationMs: Long) {
        // A non-positive duration is never stored here. Live items go through touchLive, which
        // records dur=0 on purpose.
        if (id <= 0L || durationMs <= 0L) return
        val root = loadAll(context)
        val k = key(kind, id)
        // The previous image has to be read before put, because the new entry replaces the old one
        // whole.
        val image = root.optJSONObject(k)?.optString("image").orEmpty()
        val entry = JSONObject()
            .put("title", title)
            .put("image", if (imageUrl.isBlank()) image else imageUrl)
            .put("pos", positionMs)
            .put("dur", durationMs)
            .put("at", System.currentTimeMillis())
        root.put(k, entry)
        saveAll(context, root)
    }

    /**
     * Mark a LIVE item as watched (no duration). Bumps its timestamp so it jumps to the top of
     * Recent. Re-opening re-touches it.
     */
    @Synchronized
    fun touchLive(context: Context, id: Long, title: String, imageUrl: String) {
        if (id <= 0L) return
        val root = loadAll(context)
        val entry = JSONObject()
            .put("title", title)
            .put("image", imageUrl)
            .put("pos", 0L)
            .put("dur", 0L)
            .put("at", System.currentTimeMillis())
        // Unlike setProgress, a blank imageUrl here overwrites any earlier image.
        root.put(key(KIND_LIVE, id), entry)
        saveAll(context, root)
    }

    /**
     * Fraction 0..1 watched, but ONLY inside the in-progress band (2%..95%). Returns 0 for
     * unwatched, untracked, live, or finished titles.
     */
    fun progressFraction(context: Context, kind: String, id: Long): Float {
        val e = loadAll(context).optJSONObject(key(kind, id)) ?: return 0f
        val dur = e.optLong("dur", 0L)
        if (dur <= 0L) return 0f
        val f = e.optLong("pos", 0L).toFloat() / dur.toFloat()
        // Example: pos 30000 of dur 1000000 gives 0.03, which is reported. Pos 960000 gives 0.96,
        // which counts as finished and returns 0.
        return if (f in 0.02f..0.95f) f else 0f
    }

    /** Saved position to resume from (0 if unwatched, finished, or outside the 2%..95% band). */
    fun resumePositionMs(context: Context, kind: String, id: Long): Long {
        val e = loadAll(context).optJSONObject(key(kind, id)) ?: return 0L
        val dur = e.optLong("dur", 0L)
        val pos = e.optLong("pos", 0L)
        // A zero position means there is nothing to resume, even with a valid duration.
        if (dur <= 0L || pos <= 0L) return 0L
        val f = pos.toFloat() / dur.toFloat()
        return if (f in 0.02f..0.95f) pos else 0L
    }

    data class RecentEntry(val kind: String, val id: Long, val title: String, val imageUrl: String, val fraction: Float, val updatedAtMs: Long)

    /** Most-recently-watched entries for one kind (newest first), capped to [MAX_RECENT]. */
    fun recent(context: Context, kind: String): List<RecentEntry> {
        val root = loadAll(context)
        val out = mutableListOf<RecentEntry>()
        val it = root.keys()
        while (it.hasNext()) {
            val k = it.next()
            if (!k.startsWith("$kind:")) continue
            // A key whose id part is not a number is skipped rather than failing the whole list.
            val id = k.substringAfter(':').toLongOrNull() ?: continue
            val e = root.optJSONObject(k) ?: continue
            val dur = e.optLong("dur", 0L)
            val frac = if (dur > 0L) e.optLong("pos", 0L).toFloat() / dur.toFloat() else 0f
            out += RecentEntry(kind, id, e.optString("title"), e.optString("image"), if (frac in 0.02f..0.95f) frac else 0f, e.optLong("at", 0L))
        }
        /**
         * Sorting before take makes the cap keep the newest entries, not the first ones in map
         * order.
         */
        return out.sortedByDescending { it.updatedAtMs }.take(MAX_RECENT)
    }

    /** Forget all history for one kind. */
    @Synchronized
    fun clearHistory(context: Context, kind: String) {
        val root = loadAll(context)
        val toRemove = mutableListOf<String>()
        val it = root.keys()
        while (it.hasNext()) {
            val k = it.next()
            // Keys are collected first because removing while iterating keys() could throw
            // ConcurrentModificationException.
            if (k.startsWith("$kind:")) toRemove += k
        }
        toRemove.forEach { root.remove(it) }
        saveAll(context, root)
    }

    @Synchronized
    fun clearAll(context: Context) {
        // This drops the whole map in one edit, for every kind at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("entries").apply()
    }

    fun debugCount(context: Context): Int = loadAll(context).length()
}
