/*
 * Stores an ordered list of EPG source entries as one JSON array string under a single
 * SharedPreferences key. Each change reads the whole list with all, edits it in memory and
 * rewrites it with save.
 */
package com.dratatix.player.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Persists the user-managed XMLTV EPG sources in their own SharedPreferences.
 */
object EpgSourcesStore {
    private const val PREFS = "innova_epg_sources"
    private const val KEY_ITEMS = "epg_sources_json"

    /**
     * Malformed JSON gives an empty list. Items that are not objects, or that have a blank id or
     * url, are dropped, and a missing name or offset defaults to empty and 0.
     */
    fun all(context: Context): List<EpgSourceEntry> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                EpgSourceEntry(
                    id = obj.optString("id", ""),
                    name = obj.optString("name", ""),
                    url = obj.optString("url", ""),
                    offsetMinutes = obj.optInt("offset", 0)
                )
            }.filter { it.id.isNotBlank() && it.url.isNotBlank() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * A blank name falls back to the trimmed URL. Each call gets a new random id, so the same URL
     * can be added twice.
     */
    fun add(context: Context, name: String, url: String, offsetMinutes: Int): EpgSourceEntry {
        val entry = EpgSourceEntry(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { url.trim() },
            url = url.trim(),
            offsetMinutes = offsetMinutes
        )
        save(context, all(context) + entry)
        return entry
    }

    fun remove(context: Context, id: String) {
        // Read before saving so the removed URL can be handed on; it is null when no entry has
        // that id.
        val removed = all(context).firstOrNull { it.id == id }?.url
        save(context, all(context).filterNot { it.id == id })
        XmltvRepository.invalidate(removed)
    }

    fun move(context: Context, id: String, delta: Int) {
        val items = all(context).toMutableList()
        val index = items.indexOfFirst { it.id == id }
        val target = index + delta
        // Out-of-range moves are ignored, not clamped: with three items, moving index 2 by +1
        // targets 3 and nothing changes.
        if (index < 0 || target !in items.indices) return
        val entry = items.removeAt(index)
        items.add(target, entry)
        save(context, items)
    }

    private fun save(context: Context, items: List<EpgSourceEntry>) {
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("url", it.url)
                    .put("offset", it.offsetMinutes)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }
}
