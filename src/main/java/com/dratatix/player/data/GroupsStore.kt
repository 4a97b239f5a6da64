/*
 * Stores per-source user groups, hidden categories and channels, and a global guide sort mode in
 * one private SharedPreferences file, each value kept as a JSON array string. Every mutator reads
 * the whole current list or set, changes it in memory and writes it back in full. Group membership
 * and channel hiding both use keyOf, so a channel's key must stay stable for either to keep
 * matching. Reads swallow parse errors and return empty results.
 */
package com.dratatix.player.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// ============================================================================
// GROUPS STORE — własne grupy, ukrywanie, sortowanie.
//
//   - userGroups:  grupy zakładane przez użytkownika, zawierające dowolne
//                  kanały (per-sourceId).
//   - kanały/kategorie dostawcy można UKRYWAĆ (per-sourceId).
//   - guide_sort: kolejność list (źródło / numer / nazwa).
//
// Klucz identyfikacji kanału: streamUrl gdy niepusty, inaczej "x" + id.
// ============================================================================
object GroupsStore {
    private const val PREFS = "innova_groups"

    // ---- identyfikacja kanału ----
    fun keyOf(channel: LiveChannel): String =
        if (channel.streamUrl.isNotBlank()) channel.streamUrl else "x${channel.id}"

    // ---- user groups ----
    fun userGroups(context: Context, sourceId: String): List<UserGroup> {
        // A missing key gives an empty list, and malformed JSON is caught below with the same
        // result.
        val raw = prefs(context).getString(groupsKey(sourceId), null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // A record with no "keys" array becomes a group with no channels, and blank
                // entries are dropped.
                val keysArr = o.optJSONArray("keys")
                val keys = mutableListOf<String>()
                if (keysArr != null) {
                    for (j in 0 until keysArr.length()) {
                        keysArr.optString(j, "").takeIf { it.isNotBlank() }?.let { keys.add(it) }
                    }
                }
                // Records with a blank or missing id are removed by the filter that follows, so
                // the next save drops them for good.
                UserGroup(o.optString("id", ""), o.optString("name", ""), keys)
            }.filter { it.id.isNotBlank() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun createGroup(context: Context, sourceId: String, name: String): UserGroup {
        // The name is trimmed and the id is a fresh random UUID. The group is appended, so the
        // list keeps creation order.
        val group = UserGroup(UUID.randomUUID().toString(), name.trim(), emptyList())
        saveGroups(context, sourceId, userGroups(context, sourceId) + group)
        return group
    }

    fun renameGroup(context: Context, sourceId: String, groupId: String, newName: String) {
        // An unknown groupId leaves every group unchanged, but the list is still rewritten.
        saveGroups(
            context, sourceId,
            userGroups(context, sourceId).map {
                if (it.id == groupId) it.copy(name = newName.trim()) else it
            })
    }

    fun deleteGroup(context: Context, sourceId: String, groupId: String) {
        saveGroups(context, sourceId, userGroups(context, sourceId).filterNot { it.id == groupId })
    }

    fun setChannelInGroup(context: Context, sourceId: String, groupId: String, channelKey: String, member: Boolean) {
        val updated = userGroups(context, sourceId).map { g ->
            if (g.id != groupId) return@map g
            val keys = g.channelKeys.toMutableList()
            if (member) {
                // The key is added only if absent, so repeated calls never create duplicates.
                // Removal drops the first match only.
                if (!keys.contains(channelKey)) keys.add(channelKey)
            } else keys.remove(channelKey)
            g.copy(channelKeys = keys)
        }
        saveGroups(context, sourceId, updated)
    }

    private fun saveGroups(context: Context, sourceId: String, groups: List<UserGroup>) {
        val arr = JSONArray()
        for (g in groups) {
            val keys = JSONArray()
            g.channelKeys.forEach { keys.put(it) }
            arr.put(JSONObject().put("id", g.id).put("name", g.name).put("keys", keys))
        }
        // apply() updates the in-memory preferences at once, so a following userGroups call
        // already sees this list.
        prefs(context).edit().putString(groupsKey(sourceId), arr.toString()).apply()
    }

    // ---- ukrywanie (per-sourceId) ----
    fun hiddenCategories(context: Context, sourceId: String): Set<String> =
        readSet(context, "hidden_categories_${sourceKey(sourceId)}")

    /**
     * Set semantics make hiding an already hidden id, or showing a visible one, a no-op that still
     * rewrites the value.
     */
    fun setCategoryHidden(context: Context, sourceId: String, categoryId: String, hidden: Boolean) {
        val set = hiddenCategories(context, sourceId).toMutableSet()
        if (hidden) set.add(categoryId) else set.remove(categoryId)
        writeSet(context, "hidden_categories_${sourceKey(sourceId)}", set)
    }

    fun hiddenChannels(context: Context, sourceId: String): Set<String> =
        readSet(context, "hidden_channels_${sourceKey(sourceId)}")

    fun setChannelHidden(context: Context, sourceId: String, channelKey: String, hidden: Boolean) {
        val set = hiddenChannels(context, sourceId).toMutableSet()
        if (hidden) set.add(channelKey) else set.remove(channelKey)
        writeSet(context, "hidden_channels_${sourceKey(sourceId)}", set)
    }

    // ---- sortowanie guide (global preference) ----
    const val SORT_SOURCE = "source"
    const val SORT_NUMBER = "number"
    const val SORT_NAME = "name"

    /**
     * A stored value other than the three constants falls through to the else branch in sorted and
     * keeps source order.
     */
    fun sortMode(context: Context): String =
        prefs(context).getString("guide_sort", SORT_SOURCE) ?: SORT_SOURCE

    fun setSortMode(context: Context, mode: String) {
        prefs(context).edit().putString("guide_sort", mode).apply()
    }

    /** Stosuje bieżący tryb sortowania; dla SORT_SOURCE zwraca listę bez zmian. */
    fun sorted(context: Context, channels: List<LiveChannel>): List<LiveChannel> = when (sortMode(context)) {
        // Channels without a number sort after all numbered ones, and ties are broken by lowercase
        // name. For example, (5,"b"), (null,"a"), (5,"A") sorts to (5,"A"), (5,"b"), (null,"a").
        SORT_NUMBER -> channels.sortedWith(compareBy({ it.num ?: Int.MAX_VALUE }, { it.name.lowercase() }))
        SORT_NAME -> channels.sortedBy { it.name.lowercase() }
        else -> channels
    }

    /** Filtruje listę kanałów według ukrytych kluczy kanałów dla danego dostawcy. */
    fun visible(context: Context, sourceId: String, channels: List<LiveChannel>): List<LiveChannel> {
        val hiddenCh = hiddenChannels(context, sourceId)
        // With nothing hidden, the same list instance is returned without filtering.
        if (hiddenCh.isEmpty()) return channels
        return channels.filter { keyOf(it) !in hiddenCh }
    }

    // ---- internals ----
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Strips every character outside A–Z, a–z and 0–9, so "src:1" becomes "src1". Ids that differ
     * only in such characters share preference keys.
     */
    private fun sourceKey(sourceId: String) = sourceId.replace(Regex("[^A-Za-z0-9]"), "")
    private fun groupsKey(sourceId: String) = "groups_${sourceKey(sourceId)}"

    /**
     * Serves both hidden sets. Blank entries are skipped, and duplicates collapse in toSet.
     */
    private fun readSet(context: Context, key: String): Set<String> {
        val raw = prefs(context).getString(key, null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull {
                arr.optString(it, "").takeIf { s -> s.isNotBlank() }
            }.toSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    private fun writeSet(context: Context, key: String, values: Set<String>) {
        val arr = JSONArray()
        values.forEach { arr.put(it) }
        prefs(context).edit().putString(key, arr.toString()).apply()
    }
}
