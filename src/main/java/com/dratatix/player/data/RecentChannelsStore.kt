package com.dratatix.player.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recently played live channels, newest first, one entry per channel id, at most [MAX_ITEMS].
 * Stored in local preferences as a JSON array of {id, name, icon}.
 */
object RecentChannelsStore {
    private const val PREFS = "innova_recent_channels"
    private const val KEY_ITEMS = "items"
    private const val MAX_ITEMS = 30

    data class Entry(val id: Long, val name: String, val iconUrl: String)

    /** Malformed JSON reads as an empty list. */
    fun all(context: Context): List<Entry> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                Entry(obj.optLong("id", 0L), obj.optString("name", ""), obj.optString("icon", ""))
            }.filter { it.id != 0L }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Moves [channel] to the top of the list (adding it when new). An id of 0 is ignored. */
    @Synchronized
    fun record(context: Context, channel: LiveChannel) {
        if (channel.id == 0L) return
        val items = listOf(Entry(channel.id, channel.name, channel.iconUrl)) +
            all(context).filterNot { it.id == channel.id }
        save(context, items.take(MAX_ITEMS))
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ITEMS).apply()
    }

    private fun save(context: Context, items: List<Entry>) {
        val array = JSONArray()
        items.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("icon", it.iconUrl)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ITEMS, array.toString()).apply()
    }
}
