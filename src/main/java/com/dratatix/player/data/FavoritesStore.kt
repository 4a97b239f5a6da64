/*
 * Keeps favorites as one JSON array string under a single SharedPreferences key, with type plus id
 * acting as the identity. Each operation reloads the full list through all and, when it changes
 * something, rewrites it through save. The newest favorite is kept first.
 */
package com.dratatix.player.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object FavoritesStore {
    private const val PREFS = "innova_favorites"
    private const val KEY_ITEMS = "favorite_items"

    /**
     * Corrupt JSON yields an empty list. Entries with id 0 or a blank type are dropped, so a
     * favorite with id 0 is saved but never read back.
     */
    fun all(context: Context): List<FavoriteEntry> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                FavoriteEntry(
                    type = obj.optString("type", ""),
                    id = obj.optLong("id", 0L),
                    name = obj.optString("name", ""),
                    imageUrl = obj.optString("image", "")
                )
            }.filter { it.id != 0L && it.type.isNotBlank() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun isFavorite(context: Context, type: String, id: Long): Boolean {
        return all(context).any { it.type == type && it.id == id }
    }

    fun toggle(context: Context, entry: FavoriteEntry): Boolean {
        val current = all(context).toMutableList()
        val index = current.indexOfFirst { it.type == entry.type && it.id == entry.id }
        // Returns true when the entry was just added and false when an existing match was removed.
        val favoritedNow = index < 0
        // New favorites go to index 0, so all lists them newest first; only the first match is
        // removed.
        if (index >= 0) current.removeAt(index) else current.add(0, entry)
        save(context, current)
        return favoritedNow
    }

    fun remove(context: Context, type: String, id: Long) {
        val next = all(context).filterNot { it.type == type && it.id == id }
        save(context, next)
    }

    private fun save(context: Context, items: List<FavoriteEntry>) {
        val array = JSONArray()
        items.forEach { entry ->
            array.put(
                JSONObject()
                    .put("type", entry.type)
                    .put("id", entry.id)
                    .put("name", entry.name)
                    .put("image", entry.imageUrl)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }
}
