/*
 * Serializes the app's local configuration from several stores into one indented JSON object and
 * restores it from such text. exportJson reads SourcesStore, GroupsStore, EpgSourcesStore,
 * FavoritesStore, PlaybackSettings and ParentalStore, and ties per-source group and hidden data to
 * a source by its position in the "sources" array. importJson first recreates the sources and maps
 * each array position to the returned source. It then uses that map to re-link groups and hidden
 * items, merges EPG sources and favorites, and overwrites the settings. refOf builds the string
 * key that links the exported active source to an imported one.
 */
package com.dratatix.player.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Export/import of the local configuration as JSON. Includes sources, active
 * source, per-source user groups, hidden categories/channels, the guide sort
 * mode, custom EPG sources, favorites, playback and parental settings.
 * Xtream passwords are NOT exported: on import each Xtream source not
 * already present is created without password and flagged as "needing password".
 */
object BackupManager {

    /** Bump if the format changes; incompatible versions are rejected on import. */
    private const val FORMAT_VERSION = 1

    fun exportJson(context: Context): String {
        val root = JSONObject()
        root.put("app", "Innova Player")
        root.put("format", FORMAT_VERSION)
        // Whole seconds since the epoch; importJson never reads this key.
        root.put("exported_at", System.currentTimeMillis() / 1000)

        val sources = SourcesStore.all(context)
        // The active source is saved as a ref string built from its type and server/username or
        // URL, so it can be matched against sources recreated on import.
        val activeRef = SourcesStore.active(context)?.let { refOf(it) }
        val sourcesJson = JSONArray()
        // Array order is significant: each source's position here is the source_index written into
        // user_groups and hidden below.
        for (s in sources) {
            // Xtream entries carry only name, server and username; no password field is written.
            sourcesJson.put(
                when (s) {
                    is PlayerSource.Xtream -> JSONObject()
                        .put("type", "xtream")
                        .put("name", s.name)
                        .put("server", s.server)
                        .put("username", s.username)
                    is PlayerSource.M3u -> JSONObject()
                        .put("type", "m3u")
                        .put("name", s.name)
                        .put("url", s.url)
                        .put("epg_urls", JSONArray().apply { s.epgUrls.forEach { put(it) } })
                        .put("audio", s.mainlyAudio)
                },
            )
        }
        root.put("sources", sourcesJson)
        root.put("active_ref", activeRef ?: JSONObject.NULL)

        // Per-source GroupsStore data, referenced by the source index in the
        // "sources" array.
        val userGroupsJson = JSONArray()
        val hiddenJson = JSONArray()
        // Only sources with non-empty data produce entries, so these arrays can skip indexes; for
        // example, if only the third source has groups, user_groups holds a single entry with
        // source_index 2.
        sources.forEachIndexed { index, s ->
            GroupsStore.userGroups(context, s.id).takeIf { it.isNotEmpty() }?.let { groups ->
                userGroupsJson.put(
                    JSONObject().put("source_index", index).put(
                        "groups",
                        JSONArray().apply {
                            groups.forEach { g ->
                                put(
                                    JSONObject().put("name", g.name).put(
                                        "keys",
                                        JSONArray().apply { g.channelKeys.forEach { put(it) } },
                                    ),
                                )
                            }
                        },
                    ),
                )
            }
            val cats = GroupsStore.hiddenCategories(context, s.id)
            val chs = GroupsStore.hiddenChannels(context, s.id)
            if (cats.isNotEmpty() || chs.isNotEmpty()) {
                hiddenJson.put(
                    JSONObject()
                        .put("source_index", index)
                        .put("categories", JSONArray().apply { cats.forEach { put(it) } })
                        .put("channels", JSONArray().apply { chs.forEach { put(it) } }),
                )
            }
        }
        root.put("user_groups", userGroupsJson)
        // Informational text only; importJson does not read this key.
        root.put("hidden_categories_note", "Los ocultos se exportan por fuente en hidden_categories")
        root.put("hidden", hiddenJson)

        // A single global guide sort mode, not one per source.
        root.put("guide_sort", GroupsStore.sortMode(context))

        val epgJson = JSONArray()
        EpgSourcesStore.all(context).forEach {
            // Offsets are in minutes and restored with a default of 0 when missing.
            epgJson.put(JSONObject().put("name", it.name).put("url", it.url).put("offset", it.offsetMinutes))
        }
        root.put("epg_sources", epgJson)

        // Favoritos por id de categoría/contenido.
        val favoritesJson = JSONArray()
        FavoritesStore.all(context).forEach { f ->
            favoritesJson.put(
                JSONObject()
                    .put("type", f.type)
                    .put("id", f.id)
                    .put("name", f.name)
                    .put("image", f.imageUrl),
            )
        }
        root.put("favorites", favoritesJson)

        // Preferencias globales de reproducción y control parental.
        root.put(
            "playback",
            JSONObject()
                .put("buffer_seconds", PlaybackSettings.bufferSeconds(context))
                .put("audio_language", PlaybackSettings.audioLanguage(context))
                .put("subtitle_language", PlaybackSettings.subtitleLanguage(context)),
        )
        root.put(
            "parental",
            JSONObject()
                .put("sections", JSONArray(ParentalStore.blockedSections(context).toList()))
                .put("categories", JSONArray(ParentalStore.blockedCategoryNames(context).toList()))
                .put("require_at_start", ParentalStore.requireAtStart(context)),
        )

        // Indents nested values by two spaces per level.
        return root.toString(2)
    }

    /**
     * Throws XtreamLoadException when the text is not a JSON object or the format is not
     * FORMAT_VERSION. Sources already present are updated in place; groups are always added as
     * new entries. EPG sources and favorites skip ones already present. Settings overwrite the
     * current values.
     */
    fun importJson(context: Context, text: String): ImportReport {
        // Any parse failure, including text whose top level is not an object, becomes an
        // XtreamLoadException without the original cause.
        val root = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw XtreamLoadException("backup bad json")
        }
        // A missing "format" reads as 0, so files without it are rejected just like other
        // versions.
        if (root.optInt("format", 0) != FORMAT_VERSION) throw XtreamLoadException("backup bad format")

        val needingPassword = ArrayList<String>()
        var sourcesAdded = 0
        // source index -> imported source, to re-link stores by source_index.
        val importedByIndex = HashMap<Int, PlayerSource>()

        // Missing arrays are treated as empty; every section below uses the same fallback.
        val sourcesJson = root.optJSONArray("sources") ?: JSONArray()
        for (i in 0 until sourcesJson.length()) {
            // Non-object entries and unknown types leave importedByIndex[i] unset, so any groups
            // or hidden data pointing at that index are dropped later.
            val s = sourcesJson.optJSONObject(i) ?: continue
            val imported = when (s.optString("type")) {
                "xtream" -> {
                    val server = s.optString("server", "")
                    val user = s.optString("username", "")
                    // Password never exported; an account already here keeps its own.
                    val kept = SourcesStore.all(context).filterIsInstance<PlayerSource.Xtream>()
                        .find { it.server == XtreamClient.normalizeBase(server) && it.username == user.trim() }
                    // When no stored Xtream account matches, orEmpty() passes an empty password,
                    // and every created source whose password is blank is reported by name in
                    // needingPassword.
                    SourcesStore.addXtream(context, s.optString("name", ""), server, user, kept?.password.orEmpty())
                        .also { if (it.password.isBlank()) needingPassword.add(it.name) }
                }
                "m3u" -> {
                    val epg = s.optJSONArray("epg_urls")
                    val epgUrls = ArrayList<String>()
                    if (epg != null) for (k in 0 until epg.length()) {
                        // Blank EPG URLs are dropped.
                        val u = epg.optString(k, ""); if (u.isNotBlank()) epgUrls.add(u)
                    }
                    SourcesStore.addM3u(context, s.optString("name", ""), s.optString("url", ""), epgUrls, s.optBoolean("audio", false))
                }
                else -> null
            } ?: continue
            // Keyed by the entry's position in the file, not by a count of accepted sources, so
            // exported source_index values still line up; entries [unknown, m3u] give the map {1:
            // m3u}.
            importedByIndex[i] = imported
            // Counts every entry handed to SourcesStore, whether or not a matching source was
            // already stored.
            sourcesAdded++
        }

        // Active source: try to find the same ref among the imported ones.
        val wantedActive = root.optString("active_ref", "")
        // refOf is recomputed from the returned source, so the active source changes only when its
        // stored server/username or URL gives the exported ref; otherwise the current active
        // source stays.
        if (wantedActive.isNotBlank()) {
            importedByIndex.values.firstOrNull { refOf(it) == wantedActive }
                ?.let { SourcesStore.setActive(context, it.id) }
        }

        var groupsRestored = 0
        val userGroupsJson = root.optJSONArray("user_groups") ?: JSONArray()
        for (i in 0 until userGroupsJson.length()) {
            val entry = userGroupsJson.optJSONObject(i) ?: continue
            // The -1 default never matches a key, so entries without source_index are skipped.
            val source = importedByIndex[entry.optInt("source_index", -1)] ?: continue
            val groups = entry.optJSONArray("groups") ?: continue
            for (g in 0 until groups.length()) {
                val gs = groups.optJSONObject(g) ?: continue
                // Each group entry creates a new group, so importing the same file twice gives
                // duplicate groups.
                val created = GroupsStore.createGroup(context, source.id, gs.optString("name", ""))
                val keys = gs.optJSONArray("keys")
                if (keys != null) for (k in 0 until keys.length()) {
                    val key = keys.optString(k, "")
                    if (key.isNotBlank()) {
                        GroupsStore.setChannelInGroup(context, source.id, created.id, key, true)
                    }
                }
                // Counted even when the group received no keys.
                groupsRestored++
            }
        }

        val hiddenJson = root.optJSONArray("hidden") ?: JSONArray()
        for (i in 0 until hiddenJson.length()) {
            val entry = hiddenJson.optJSONObject(i) ?: continue
            val source = importedByIndex[entry.optInt("source_index", -1)] ?: continue
            entry.optJSONArray("categories")?.let { arr ->
                for (k in 0 until arr.length()) GroupsStore.setCategoryHidden(context, source.id, arr.optString(k, ""), true)
            }
            entry.optJSONArray("channels")?.let { arr ->
                for (k in 0 until arr.length()) GroupsStore.setChannelHidden(context, source.id, arr.optString(k, ""), true)
            }
        }

        // A missing or blank value leaves the current sort mode unchanged.
        root.optString("guide_sort", "").takeIf { it.isNotBlank() }?.let {
            GroupsStore.setSortMode(context, it)
        }

        var epgAdded = 0
        // Built once before the loop and never updated, so only URLs stored before the import are
        // skipped.
        val existingEpg = EpgSourcesStore.all(context).map { it.url }.toSet()
        val epgJson = root.optJSONArray("epg_sources") ?: JSONArray()
        for (i in 0 until epgJson.length()) {
            val e = epgJson.optJSONObject(i) ?: continue
            val url = e.optString("url", ""); if (url.isBlank() || url in existingEpg) continue
            EpgSourcesStore.add(context, e.optString("name", ""), url, e.optInt("offset", 0))
            epgAdded++
        }

        // Favoritos: solo se añaden los que aún no están marcados.
        var favoritesRestored = 0
        val favoritesJson = root.optJSONArray("favorites") ?: JSONArray()
        for (i in 0 until favoritesJson.length()) {
            val f = favoritesJson.optJSONObject(i) ?: continue
            val entry = FavoriteEntry(
                type = f.optString("type", ""),
                id = f.optLong("id", 0L),
                name = f.optString("name", ""),
                imageUrl = f.optString("image", ""),
            )
            // toggle runs only for entries that are not yet favorites, so it always adds; entries
            // with id 0 or a blank type are ignored.
            if (entry.id != 0L && entry.type.isNotBlank() && !FavoritesStore.isFavorite(context, entry.type, entry.id)) {
                FavoritesStore.toggle(context, entry)
                favoritesRestored++
            }
        }

        // Reproducción y control parental.
        root.optJSONObject("playback")?.let { p ->
            PlaybackSettings.setBufferSeconds(context, p.optInt("buffer_seconds", PlaybackSettings.bufferSeconds(context)))
            // Missing language keys are written as empty strings, whereas a missing buffer_seconds
            // keeps the current value.
            PlaybackSettings.setAudioLanguage(context, p.optString("audio_language", ""))
            PlaybackSettings.setSubtitleLanguage(context, p.optString("subtitle_language", ""))
        }
        root.optJSONObject("parental")?.let { p ->
            ParentalStore.setBlockedSections(context, p.optJSONArray("sections").toStringSet())
            // toStringSet accepts a null array, so a missing key stores an empty set and clears
            // the current list.
            ParentalStore.setBlockedCategoryNames(context, p.optJSONArray("categories").toStringSet())
            // A missing flag is stored as false.
            ParentalStore.setRequireAtStart(context, p.optBoolean("require_at_start", false))
        }

        // needingPassword holds source names in import order.
        return ImportReport(sourcesAdded, needingPassword, epgAdded, groupsRestored, favoritesRestored)
    }

    /**
     * Joins the stored fields with "|", e.g. an M3U source with URL U gives "m3u|U" and an Xtream
     * source gives "xtream|server|username".
     */
    private fun refOf(source: PlayerSource): String = when (source) {
        is PlayerSource.Xtream -> "xtream|${source.server}|${source.username}"
        is PlayerSource.M3u -> "m3u|${source.url}"
    }

    private fun JSONArray?.toStringSet(): Set<String> {
        val array = this ?: return emptySet()
        // A null array yields an empty set; blank values are dropped and repeated values collapse
        // into one.
        return (0 until array.length()).mapNotNull { array.optString(it, "").takeIf { v -> v.isNotBlank() } }.toSet()
    }
}
