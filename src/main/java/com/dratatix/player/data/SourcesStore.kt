/*
 * Keeps saved playlist sources as one JSON array string in SharedPreferences, together with the id
 * of the active source. Every read goes through all(), which first runs the legacy migration and
 * then parses each entry, silently dropping any it cannot rebuild. Every write loads the whole
 * list, changes it in memory and rewrites it through saveAll, which re-encrypts each Xtream
 * password with SecretBox. The add methods save first and then call setActive, because setActive
 * only accepts ids already stored.
 */
package com.dratatix.player.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-source store: a SharedPreferences DB of saved playlists (mixed
 * Xtream + M3U) with one "active" source. Free tier allows a single source;
 * premium allows up to [PREMIUM_SOURCE_LIMIT]. Passwords are stored encrypted via [SecretBox].
 */
object SourcesStore {

    private const val PREFS = "innova_sources"
    private const val KEY_SOURCES = "sources_json"
    private const val KEY_ACTIVE = "active_id"

    const val FREE_SOURCE_LIMIT = 1
    const val PREMIUM_SOURCE_LIMIT = 8

    /**
     * Returns 8 when premium is active and 1 otherwise.
     */
    fun sourceLimit(premiumActive: Boolean): Int =
        if (premiumActive) PREMIUM_SOURCE_LIMIT else FREE_SOURCE_LIMIT

    // ---- reads --------------------------------------------------------------

    fun all(context: Context): List<PlayerSource> {
        // Migration must run before the first read so a legacy login shows up; it always leaves
        // KEY_SOURCES written, so later calls return straight away.
        ensureMigrated(context)
        val json = prefs(context).getString(KEY_SOURCES, null) ?: return emptyList()
        return try {
            // A malformed array yields an empty list; non-object elements and entries that
            // parseEntry rejects are skipped individually.
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { parseEntry(arr.optJSONObject(it) ?: return@mapNotNull null) }
        } catch (_: Exception) { emptyList() }
    }

    fun active(context: Context): PlayerSource? {
        val list = all(context)
        if (list.isEmpty()) return null
        val id = prefs(context).getString(KEY_ACTIVE, null)
        // A missing or stale stored id falls back to the first source in list order.
        return list.find { it.id == id } ?: list.first()
    }

    /** Active source as an [XtreamSource], or null (also null for M3U-active sources). */
    fun activeXtream(context: Context): XtreamSource? =
        (active(context) as? PlayerSource.Xtream)?.toXtreamSource()

    fun byId(context: Context, id: String): PlayerSource? = all(context).find { it.id == id }

    // ---- writes -------------------------------------------------------------

    fun setActive(context: Context, id: String) {
        // Unknown ids are ignored, so the stored active id always names a source that existed when
        // it was written.
        if (all(context).any { it.id == id }) prefs(context).edit().putString(KEY_ACTIVE, id).apply()
    }

    /** Add (or update matching server+username) an Xtream source, then make it active. */
    fun addXtream(context: Context, name: String, serverInput: String, username: String, password: String): PlayerSource.Xtream {
        // The duplicate key is the normalized server plus the trimmed username, so an update keeps
        // the existing id and list position.
        val base = XtreamClient.normalizeBase(serverInput)
        val user = username.trim()
        val list = all(context).toMutableList()
        val existingIdx = list.indexOfFirst { it is PlayerSource.Xtream && it.server == base && it.username == user }
        val id = if (existingIdx >= 0) list[existingIdx].id else newId()
        // A blank name falls back to the username.
        val src = PlayerSource.Xtream(id, name.trim().ifBlank { user }, base, user, password)
        if (existingIdx >= 0) list[existingIdx] = src else list.add(src)
        // Saving must happen before setActive, which checks membership by reading the list back
        // through all().
        saveAll(context, list)
        setActive(context, src.id)
        return src
    }

    /** Add (or update matching url) an M3U source, then make it active. */
    fun addM3u(context: Context, name: String, url: String, epgUrls: List<String>, mainlyAudio: Boolean): PlayerSource.M3u {
        val u = url.trim()
        val list = all(context).toMutableList()
        val existingIdx = list.indexOfFirst { it is PlayerSource.M3u && it.url == u }
        val id = if (existingIdx >= 0) list[existingIdx].id else newId()
        // EPG URLs are trimmed and blanks are removed; for example [" a ", ""] is stored as ["a"].
        val src = PlayerSource.M3u(id, name.trim().ifBlank { u }, u, epgUrls.map { it.trim() }.filter { it.isNotBlank() }, mainlyAudio)
        if (existingIdx >= 0) list[existingIdx] = src else list.add(src)
        saveAll(context, list)
        setActive(context, src.id)
        return src
    }

    fun remove(context: Context, id: String) {
        val list = all(context).filterNot { it.id == id }
        saveAll(context, list)
        // If we removed the active one, fall back to the first remaining (or none).
        val act = prefs(context).getString(KEY_ACTIVE, null)
        // The active id is only rewritten when the removed source was the active one; an emptied
        // list stores null.
        if (act == id) prefs(context).edit().putString(KEY_ACTIVE, list.firstOrNull()?.id).apply()
    }

    fun move(context: Context, id: String, delta: Int) {
        val list = all(context).toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        val to = idx + delta
        // A negative delta moves the source toward the front. For example, idx 0 with delta -1
        // gives to = -1, which is out of range, so nothing changes.
        if (idx < 0 || to !in list.indices) return
        val item = list.removeAt(idx)
        list.add(to, item)
        saveAll(context, list)
    }

    // ---- persistence --------------------------------------------------------

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun newId() = UUID.randomUUID().toString()

    private fun saveAll(ctx: Context, list: List<PlayerSource>) {
        val arr = JSONArray()
        list.forEach { s ->
            when (s) {
                is PlayerSource.Xtream -> {
                    // SecretBox returns a fresh cipher/iv pair here, so every write re-encrypts
                    // all stored passwords.
                    val (cipher, iv) = SecretBox.encrypt(s.password)
                    arr.put(
                        JSONObject()
                            .put("type", "xtream").put("id", s.id).put("name", s.name)
                            .put("server", s.server).put("username", s.username)
                            .put("pw_cipher", cipher).put("pw_iv", iv),
                    )
                }
                is PlayerSource.M3u -> {
                    val epg = JSONArray(); s.epgUrls.forEach { epg.put(it) }
                    arr.put(
                        JSONObject()
                            .put("type", "m3u").put("id", s.id).put("name", s.name)
                            .put("url", s.url).put("epg_urls", epg)
                            .put("audio", s.mainlyAudio),
                    )
                }
            }
        }
        // apply() updates the in-memory preferences at once, so a following all() or setActive
        // already sees the new list.
        prefs(ctx).edit().putString(KEY_SOURCES, arr.toString()).apply()
    }

    /**
     * An unknown type yields null, and the trailing takeIf also drops any entry with a blank id.
     */
    private fun parseEntry(o: JSONObject): PlayerSource? = when (o.optString("type")) {
        "xtream" -> {
            // If decryption returns null, the whole entry is dropped; the next write rebuilds the
            // list from all(), so that entry is then gone from storage.
            val pw = SecretBox.decrypt(o.optString("pw_cipher", ""), o.optString("pw_iv", ""))
                ?: return null
            PlayerSource.Xtream(
                id = o.optString("id", ""),
                name = o.optString("name", ""),
                server = o.optString("server", ""),
                username = o.optString("username", ""),
                password = pw,
            )
        }
        "m3u" -> {
            val epgArr = o.optJSONArray("epg_urls")
            val epg = buildList {
                if (epgArr != null) for (i in 0 until epgArr.length()) {
                    val u = epgArr.optString(i, ""); if (u.isNotBlank()) add(u)
                }
            }
            PlayerSource.M3u(
                id = o.optString("id", ""),
                name = o.optString("name", ""),
                url = o.optString("url", ""),
                epgUrls = epg,
                mainlyAudio = o.optBoolean("audio", false),
            )
        }
        else -> null
    }?.takeIf { it.id.isNotBlank() }

    /**
     * One-time migration of the legacy single-source prefs (xtream_source) into
     * the multi-source store, preserving an existing install's saved login.
     */
    private fun ensureMigrated(ctx: Context) {
        val sp = prefs(ctx)
        // The presence of the sources key is the only marker that migration already happened.
        if (sp.contains(KEY_SOURCES)) return
        val old = ctx.getSharedPreferences("xtream_source", Context.MODE_PRIVATE)
        val server = old.getString("source_server", null)
        val username = old.getString("source_username", null)
        val cipher = old.getString("source_password_cipher", null)
        val iv = old.getString("source_password_iv", null)
        // Legacy passwords use decryptLegacy; if any of server, username or password is missing,
        // an empty array is written instead.
        val password = if (cipher != null && iv != null) SecretBox.decryptLegacy(cipher, iv) else null
        if (server != null && username != null && password != null) {
            val name = old.getString("source_name", null)?.ifBlank { null } ?: username
            saveAll(ctx, listOf(PlayerSource.Xtream(newId(), name, server, username, password)))
            // This nested all() does not migrate again, because saveAll has just written
            // KEY_SOURCES.
            sp.edit().putString(KEY_ACTIVE, all(ctx).firstOrNull()?.id).apply()
        } else {
            sp.edit().putString(KEY_SOURCES, "[]").apply()
        }
        // The old preferences are cleared in both branches once their contents have been carried
        // over or abandoned.
        old.edit().clear().apply()
    }
}
