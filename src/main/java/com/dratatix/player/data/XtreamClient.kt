/*
 * Talks to an IPTV panel's player_api.php over HTTP: it checks credentials, loads the live, VOD
 * and series catalogs and their detail records, reads the short EPG, and builds playback URLs from
 * a source's server and credentials. Every network call goes through fetch and execute, which put
 * the credentials in the query string and turn a non-2xx reply into XtreamLoadException. List
 * actions pass through getArray, which keeps whole-catalog replies in a five-minute cache that
 * lives in the companion object and is shared by all instances. Each parser skips rows without a
 * usable id and fills missing fields with empty strings or defaults.
 */
package com.dratatix.player.data

import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Protocolo Xtream Codes: autenticación contra player_api.php, catálogo
 * live/vod/series y EPG corto. URL de stream: /live/user/pass/id.ts,
 * /movie/user/pass/id.ext, /series/user/pass/id.ext.
 */
class XtreamClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Maps every failure to a result value instead of throwing: a network IOException gives
     * Unreachable; a malformed URL, a non-2xx reply, an empty or non-JSON body, or JSON without
     * user_info gives Unrecognized; auth other than 1 gives AuthRejected. Any other exception
     * still propagates.
     */
    suspend fun authenticate(
        serverInput: String,
        username: String,
        password: String,
        onDiagnostic: ((String) -> Unit)? = null
    ): XtreamAuthResult = withContext(Dispatchers.IO) {
        // The normalized base, not the raw input, is what gets reported to diagnostics and used as
        // the serverUrl fallback.
        val server = normalizeBase(serverInput)
        // Query-string encoding is used here, so a space in the password is sent as '+'.
        val url = "$server/player_api.php?username=${enc(username)}&password=${enc(password)}"
        val body = try {
            execute(url)
        } catch (e: IOException) {
            // OkHttp throws IOException for DNS, connect and timeout failures, so these mean no
            // server answered at all.
            diag(onDiagnostic, server, "Unreachable", e)
            return@withContext XtreamAuthResult.Unreachable
        } catch (e: IllegalArgumentException) {
            // OkHttp's Request.Builder.url rejects a string it cannot parse as an HTTP URL with
            // IllegalArgumentException, e.g. a server input that contains spaces.
            diag(onDiagnostic, server, "Unrecognized", e)
            return@withContext XtreamAuthResult.Unrecognized
        } catch (e: XtreamLoadException) {
            // A non-2xx reply: something answered, but not a panel.
            diag(onDiagnostic, server, "Unrecognized", e)
            return@withContext XtreamAuthResult.Unrecognized
        }
        // A 2xx reply with no body object counts as not being a panel.
        if (body == null) {
            diag(onDiagnostic, server, "Unrecognized", null)
            return@withContext XtreamAuthResult.Unrecognized
        }
        // Any parse failure, including a reply that is a JSON array, is treated as an unrecognized
        // server.
        val root = try {
            JSONObject(body)
        } catch (e: Exception) {
            diag(onDiagnostic, server, "Unrecognized", e)
            return@withContext XtreamAuthResult.Unrecognized
        }
        val userInfo = root.optJSONObject("user_info")
        if (userInfo == null) {
            // Respondió algo al endpoint, pero no es un portal Xtream.
            diag(onDiagnostic, server, "Unrecognized", null)
            return@withContext XtreamAuthResult.Unrecognized
        }
        // auth distinto de 1: credenciales rechazadas.
        if (userInfo.optInt("auth", 0) != 1) {
            diag(onDiagnostic, server, "AuthRejected", null)
            return@withContext XtreamAuthResult.AuthRejected
        }
        // server_info is optional, so every field read from it falls back to the normalized base
        // or to an empty string.
        val serverInfo = root.optJSONObject("server_info")
        val profile = XtreamProfile(
            username = userInfo.optString("username", username),
            status = userInfo.optString("status", ""),
            expDateEpochSeconds = userInfo.optString("exp_date", "")
                .takeIf { it.isNotBlank() && it != "null" }?.toLongOrNull(),
            createdAtEpochSeconds = userInfo.optString("created_at", "")
                .takeIf { it.isNotBlank() && it != "null" }?.toLongOrNull(),
            maxConnections = userInfo.optString("max_connections", ""),
            activeConnections = userInfo.optString("active_cons", ""),
            serverUrl = serverInfo?.optString("url", server) ?: server,
            serverPort = serverInfo?.optString("port", "") ?: "",
            serverProtocol = serverInfo?.optString("server_protocol", "") ?: "",
            timezone = serverInfo?.optString("timezone", "") ?: ""
        )
        // The dates stay null when the panel sends a blank value, the literal text "null" or a
        // non-numeric string.
        XtreamAuthResult.Success(profile)
    }

    /** Emite una línea de diagnóstico de FsLog (sin credenciales). */
    private fun diag(onDiagnostic: ((String) -> Unit)?, host: String, result: String, error: Throwable?) {
        // Exceptions thrown by the callback or by the line builder are swallowed, so a diagnostics
        // failure can never change the authentication result; only the host is passed in, never
        // the credentials.
        try {
            onDiagnostic?.invoke(
                FsLog.sourceLine(
                    kind = "xtream",
                    url = host,
                    result = result,
                    exceptionClass = error?.javaClass?.simpleName,
                    exceptionMessage = error?.message
                )
            )
        } catch (_: Exception) {
        }
    }

    /**
     * All three category loaders share the cached list path, so each one costs at most one request
     * per server, user and action every five minutes.
     */
    suspend fun liveCategories(source: XtreamSource): List<XtreamCategory> =
        categories(source, "get_live_categories")

    suspend fun vodCategories(source: XtreamSource): List<XtreamCategory> =
        categories(source, "get_vod_categories")

    suspend fun seriesCategories(source: XtreamSource): List<XtreamCategory> =
        categories(source, "get_series_categories")

    /**
     * Passing a null or blank categoryId loads the whole live catalog under one cache entry.
     */
    suspend fun liveStreams(source: XtreamSource, categoryId: String?): List<LiveChannel> {
        val arr = getArray(source, "get_live_streams", categoryId)
        val items = ArrayList<LiveChannel>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object rows and rows whose stream_id is missing, zero or non-numeric are
            // dropped, because the id is needed to build the playback URL.
            val o = arr.optJSONObject(i) ?: continue
            val streamId = o.optLong("stream_id", 0L)
            if (streamId == 0L) continue
            items.add(
                LiveChannel(
                    id = streamId,
                    name = o.optString("name", ""),
                    iconUrl = o.optString("stream_icon", ""),
                    categoryId = o.optString("category_id", ""),
                    num = o.optInt("num", 0).takeIf { it > 0 },
                    epgChannelId = o.optString("epg_channel_id", ""),
                    archiveDays = Timeshift.archiveDays(
                        flagRaw = o.opt("tv_archive")?.toString(),
                        durationRaw = o.opt("tv_archive_duration")?.toString()
                    )
                )
            )
        }
        // Live rows are not de-duplicated, so the raw, distinct and final counts are all the same
        // number.
        FsDiagnostics.appendGlobal(
            FsLog.catalogListLine("get_live_streams", categoryId, items.size, items.size, items.size)
        )
        return items
    }

    /**
     * The year comes first from a trailing "(YYYY)" in the name, then from the first four
     * characters of release_date; a blank container_extension becomes mp4.
     */
    suspend fun vodStreams(source: XtreamSource, categoryId: String?): List<VodItem> {
        val arr = getArray(source, "get_vod_streams", categoryId)
        val items = ArrayList<VodItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val vodId = o.optLong("stream_id", 0L)
            if (vodId == 0L) continue
            items.add(
                VodItem(
                    id = vodId,
                    name = o.optString("name", ""),
                    posterUrl = o.optString("stream_icon", ""),
                    year = yearFromName(o.optString("name", ""))
                        ?: yearFromDate(o.optString("release_date", "")),
                    rating = o.optString("rating", ""),
                    containerExtension = o.optString("container_extension", "mp4").ifBlank { "mp4" },
                    categoryId = o.optString("category_id", ""),
                    aliases = o.optString("search_aliases", "").ifBlank { o.optString("aliases", "") }
                )
            )
        }
        // Collapse rows that share an id within the category (see CatalogDedup).
        val deduped = CatalogDedup.forCategory(items, categoryId, { it.id }, { it.categoryId })
        // The three counts show how many rows were parsed, how many distinct ids they held, and
        // how many rows survived de-duplication.
        FsDiagnostics.appendGlobal(FsLog.catalogListLine("get_vod_streams", categoryId, items.size, items.map { it.id }.distinct().size, deduped.size))
        return deduped
    }

    /**
     * ids de VOD que pertenecen a categorías adultas (ver `AdultContent`).
     * Solo se pide el catálogo VOD completo si hay alguna categoría adulta.
     */
    suspend fun adultVodIds(source: XtreamSource): Set<Long> {
        // Asking for categories first means the expensive full VOD list is only fetched when at
        // least one adult category exists.
        val adultCategoryIds = AdultContent.adultCategoryIds(vodCategories(source))
        if (adultCategoryIds.isEmpty()) return emptySet()
        // A null categoryId requests the unfiltered catalog, and shares its cache entry with
        // vodStreams(source, null).
        val arr = getArray(source, "get_vod_streams", null)
        val streams = ArrayList<JSONObject>(arr.length())
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { streams.add(it) }
        }
        return AdultContent.adultIdsOf(
            streams,
            adultCategoryIds,
            idOf = { o -> o.optLong("stream_id", 0L) },
            categoryOf = { o -> o.optString("category_id", "") }
        )
    }

    /**
     * Rows are keyed by series_id rather than stream_id; the cover prefers cover_big and the date
     * reads release_date before releaseDate.
     */
    suspend fun seriesList(source: XtreamSource, categoryId: String?): List<SeriesItem> {
        val arr = getArray(source, "get_series", categoryId)
        val items = ArrayList<SeriesItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val seriesId = o.optLong("series_id", 0L)
            if (seriesId == 0L) continue
            items.add(
                SeriesItem(
                    id = seriesId,
                    name = o.optString("name", ""),
                    coverUrl = o.optString("cover_big", "").ifBlank { o.optString("cover", "") },
                    backdropUrl = firstBackdrop(o),
                    year = yearFromDate(
                        o.optString("release_date", "").ifBlank { o.optString("releaseDate", "") }
                    ),
                    rating = o.optString("rating", ""),
                    genre = o.optString("genre", ""),
                    plot = o.optString("plot", ""),
                    categoryId = o.optString("category_id", ""),
                    aliases = o.optString("search_aliases", "").ifBlank { o.optString("aliases", "") }
                )
            )
        }
        // The same de-duplication as in vodStreams is applied before the counts are logged.
        val deduped = CatalogDedup.forCategory(items, categoryId, { it.id }, { it.categoryId })
        FsDiagnostics.appendGlobal(FsLog.catalogListLine("get_series", categoryId, items.size, items.map { it.id }.distinct().size, deduped.size))
        return deduped
    }

    /** Lanza XtreamLoadException si la respuesta está vacía, no es JSON o no trae `info`. */
    suspend fun vodInfo(source: XtreamSource, vodId: Long): VodDetail {
        // Detail calls are not in the cacheable set, so every call goes to the server.
        val root = getObject(source, "get_vod_info", arrayOf("vod_id" to vodId.toString()))
        // An object without info counts as a failed load rather than an empty detail.
        val info = root.optJSONObject("info") ?: throw XtreamLoadException("vod_info without info")
        val movieData = root.optJSONObject("movie_data")
        val title = info.optString("name", "")
        // The playable id comes from movie_data.stream_id when it is present, so movieUrl(detail)
        // may use a different id than the vodId asked for.
        val streamId = movieData?.optLong("stream_id", vodId) ?: vodId
        return VodDetail(
            id = streamId,
            name = title,
            posterUrl = info.optString("cover_big", "").ifBlank {
                // The poster falls back in order cover_big, movie_image, cover; the first
                // non-blank value wins.
                info.optString("movie_image", "")
            }.ifBlank {
                info.optString("cover", "")
            },
            backdropUrl = firstBackdrop(info),
            year = yearFromName(title) ?: yearFromDate(
                info.optString("releaseDate", "").ifBlank { info.optString("release_date", "") }
            ),
            rating = info.optString("rating", ""),
            genre = info.optString("genre", ""),
            plot = info.optString("plot", "").ifBlank { info.optString("description", "") },
            cast = info.optString("cast", "").ifBlank { info.optString("actors", "") },
            director = info.optString("director", ""),
            duration = info.optString("duration", ""),
            containerExtension = movieData?.optString("container_extension", "mp4")
                ?.ifBlank { "mp4" } ?: "mp4",
            trailerUrl = trailerFrom(info, movieData)
        )
    }

    /** Lanza XtreamLoadException si la respuesta está vacía, no es JSON o no trae `info`. */
    suspend fun seriesInfo(source: XtreamSource, seriesId: Long): SeriesDetail {
        // Detail calls are never cached; a missing info object throws, while a missing episodes
        // object only leaves the seasons empty.
        val root = getObject(source, "get_series_info", arrayOf("series_id" to seriesId.toString()))
        val info = root.optJSONObject("info") ?: throw XtreamLoadException("series_info without info")
        val episodesObj = root.optJSONObject("episodes")
        // The sorted map keeps seasons in ascending numeric order whatever order the JSON keys
        // arrive in.
        val seasons = sortedMapOf<Int, List<Episode>>()
        if (episodesObj != null) {
            val keys = episodesObj.keys()
            while (keys.hasNext()) {
                val seasonKey = keys.next()
                // Season keys must parse as integers; a key like "S1" is skipped together with all
                // its episodes.
                val seasonNumber = seasonKey.toIntOrNull() ?: continue
                val arr = episodesObj.optJSONArray(seasonKey) ?: continue
                val episodes = ArrayList<Episode>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Episode ids are kept as strings because they are put into the URL path as
                    // they are.
                    val episodeId = o.optString("id", "")
                    if (episodeId.isBlank()) continue
                    val epInfo = o.optJSONObject("info")
                    // A missing episode_num falls back to the 1-based position in the raw array,
                    // counting skipped rows, so the second raw row gets 2.
                    episodes.add(
                        Episode(
                            id = episodeId,
                            number = o.optInt("episode_num", i + 1),
                            title = o.optString("title", "").ifBlank {
                                epInfo?.optString("name", "") ?: ""
                            },
                            season = o.optInt("season", seasonNumber),
                            containerExtension = o.optString("container_extension", "mp4")
                                .ifBlank { "mp4" },
                            duration = epInfo?.optString("duration", "") ?: ""
                        )
                    )
                }
                // Seasons whose episodes were all skipped are left out of the map.
                if (episodes.isNotEmpty()) {
                    // The sort is stable, so episodes with equal numbers keep their order from the
                    // server.
                    seasons[seasonNumber] = episodes.sortedBy { it.number }
                }
            }
        }
        // The cover order here is cover_big, cover, movie_image, which differs from the VOD poster
        // order.
        return SeriesDetail(
            id = seriesId,
            name = info.optString("name", ""),
            coverUrl = info.optString("cover_big", "").ifBlank {
                info.optString("cover", "")
            }.ifBlank {
                info.optString("movie_image", "")
            },
            year = yearFromDate(
                info.optString("release_date", "").ifBlank { info.optString("releaseDate", "") }
            ),
            rating = info.optString("rating", ""),
            genre = info.optString("genre", ""),
            plot = info.optString("plot", "").ifBlank { info.optString("description", "") },
            seasons = seasons,
            trailerUrl = trailerFrom(info, null)
        )
    }

    /** Número de elementos que devuelve una acción de lista. */
    suspend fun count(source: XtreamSource, action: String): Int =
        getArray(source, action, null).length()

    /** EPG "ahora" de un canal en vivo. Decodifica el título de base64. */
    suspend fun shortEpgNow(
        source: XtreamSource,
        streamId: Long,
        nowEpochSeconds: Long
    ): EpgNow? {
        // The limit of 4 keeps the reply small; only the current programme is needed.
        val root = getObject(
            source,
            "get_short_epg",
            arrayOf("stream_id" to streamId.toString(), "limit" to "4")
        )
        val listings = root.optJSONArray("epg_listings") ?: return null
        var fallback: EpgNow? = null
        for (i in 0 until listings.length()) {
            val o = listings.optJSONObject(i) ?: continue
            val start = o.optLong("start_timestamp", 0L)
            val stop = o.optLong("stop_timestamp", 0L)
            // Rows without a positive start, or with a stop not after their start, are ignored.
            if (start <= 0L || stop <= start) continue
            val now = EpgNow(
                title = decodeEpgText(o.optString("title", "")),
                startEpochSeconds = start,
                stopEpochSeconds = stop
            )
            // The range is half-open: with now=1000, a listing from 900 to 1000 is not current,
            // but one from 1000 to 1060 is.
            if (nowEpochSeconds in start until stop) return now
            // When no time range matches, the last valid row flagged now_playing wins, since later
            // rows overwrite the fallback.
            if (o.optInt("now_playing", 0) == 1) fallback = now
        }
        return fallback
    }

    /**
     * Guía corta (varios programas) de un canal, sin duplicados y ordenada
     * por inicio y fin. Título y descripción se decodifican de base64.
     */
    suspend fun shortEpgList(
        source: XtreamSource,
        streamId: Long,
        limit: Int = 10
    ): List<EpgProgram> {
        // Not cached, so each call reflects the server's current guide.
        val root = getObject(
            source,
            "get_short_epg",
            arrayOf("stream_id" to streamId.toString(), "limit" to limit.toString())
        )
        val listings = root.optJSONArray("epg_listings") ?: return emptyList()
        val dedup = HashSet<String>()
        val out = ArrayList<EpgProgram>(listings.length())
        for (i in 0 until listings.length()) {
            val o = listings.optJSONObject(i) ?: continue
            val start = o.optLong("start_timestamp", 0L)
            val stop = o.optLong("stop_timestamp", 0L)
            if (start <= 0L || stop <= start) continue
            val title = decodeEpgText(o.optString("title", ""))
            // The key uses the decoded title, so two copies of one programme are merged even if
            // the server encoded them differently.
            val key = "$start|$stop|$title"
            if (!dedup.add(key)) continue
            out.add(
                EpgProgram(
                    title = title,
                    description = decodeEpgText(o.optString("description", "")),
                    startEpochSeconds = start,
                    stopEpochSeconds = stop,
                    isNowPlaying = o.optInt("now_playing", 0) == 1
                )
            )
        }
        // Sorting by stop as a second key orders programmes that start together; the server's row
        // order is not relied on.
        return out.sortedWith(compareBy({ it.startEpochSeconds }, { it.stopEpochSeconds }))
    }

    /** Primer campo de tráiler no vacío, normalizado con TrailerLinks. */
    private fun trailerFrom(info: JSONObject, extra: JSONObject?): String {
        // Keys are tried in priority order, and for each key info is checked before extra, so
        // extra's youtube_trailer beats info's trailer.
        for (key in listOf("youtube_trailer", "youtubeTrailer", "trailer", "trailer_url", "youtube_id")) {
            val fromInfo = info.optString(key, "")
            if (fromInfo.isNotBlank()) return TrailerLinks.normalize(fromInfo)
            val fromExtra = extra?.optString(key, "") ?: ""
            if (fromExtra.isNotBlank()) return TrailerLinks.normalize(fromExtra)
        }
        return ""
    }

    // Stream URLs.
    fun liveUrl(source: XtreamSource, streamId: Long): String =
        "${source.server}/live/${encPath(source.username)}/${encPath(source.password)}/$streamId.ts"

    /** URL TIMESHIFT de un programa ya emitido. Ver `Timeshift`. */
    fun timeshiftUrl(source: XtreamSource, streamId: Long, program: EpgProgram): String =
        Timeshift.url(
            server = source.server,
            username = source.username,
            password = source.password,
            streamId = streamId,
            startEpochSeconds = program.startEpochSeconds,
            stopEpochSeconds = program.stopEpochSeconds
        )

    /**
     * URL XMLTV (EPG completo) del servidor, derivada de las credenciales de
     * la fuente. Usa enc() estilo query-string (`+` para espacios) porque va
     * en `?param=valor`, no en la ruta.
     */
    fun xmltvUrl(source: XtreamSource): String =
        "${source.server}/xmltv.php?username=${enc(source.username)}&password=${enc(source.password)}"

    /**
     * Uses the list row's id and extension; path encoding keeps a space in a credential as %20.
     */
    fun movieUrl(source: XtreamSource, item: VodItem): String =
        "${source.server}/movie/${encPath(source.username)}/${encPath(source.password)}/${item.id}.${item.containerExtension}"

    /**
     * Uses the id from movie_data when the detail call returned one, which can differ from the VOD
     * list id.
     */
    fun movieUrl(source: XtreamSource, detail: VodDetail): String =
        "${source.server}/movie/${encPath(source.username)}/${encPath(source.password)}/${detail.id}.${detail.containerExtension}"

    /**
     * Episode URLs use the episode id and its own extension, not the series id.
     */
    fun seriesUrl(source: XtreamSource, episode: Episode): String =
        "${source.server}/series/${encPath(source.username)}/${encPath(source.password)}/${episode.id}.${episode.containerExtension}"

    // Internals.

    private suspend fun categories(source: XtreamSource, action: String): List<XtreamCategory> {
        // Rows that are not objects are dropped; a missing category_id becomes an empty string
        // rather than skipping the row.
        val arr = getArray(source, action, null)
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                XtreamCategory(
                    id = it.optString("category_id", ""),
                    name = it.optString("category_name", "")
                )
            }
        }
    }

    /**
     * Pide una acción de lista. Las seis de [CACHEABLE_ACTIONS] se cachean
     * por `(server, username, action, categoryId)` durante
     * [CATALOG_CACHE_TTL_MS].
     */
    private suspend fun getArray(source: XtreamSource, action: String, categoryId: String?): JSONArray =
        withContext(Dispatchers.IO) {
            // The password is not part of the key, so two sources with the same server and
            // username share cached catalogs; null and empty categoryId share one entry.
            val cacheKey = if (action in CACHEABLE_ACTIONS) {
                "${source.server}|${source.username}|$action|${categoryId.orEmpty()}"
            } else {
                null
            }
            // Only the six full-catalog actions are looked up or stored; every other action always
            // hits the network.
            if (cacheKey != null) {
                val cached = cachedCatalogArray(cacheKey)
                if (cached != null) {
                    // Solo se registran los catálogos cacheables.
                    FsDiagnostics.appendGlobal(FsLog.catalogFetchLine(action, categoryId, source.server, cacheHit = true, rows = cached.length()))
                    return@withContext cached
                }
            }
            val params = mutableListOf("action" to action)
            // The category filter is sent only when it has content, which is why a blank filter
            // and null load the same full list.
            if (!categoryId.isNullOrBlank()) params.add("category_id" to categoryId)
            val body = fetch(source, params)
                ?: throw XtreamLoadException("empty body: $action")
            // The same JSONArray instance is stored and returned to later callers, so callers must
            // only read it.
            try {
                val json = JSONArray(body)
                // Only successfully parsed arrays are cached; a server error object fails parsing
                // and is never stored.
                if (cacheKey != null) storeCatalogArray(cacheKey, json)
                if (action in CACHEABLE_ACTIONS) {
                    FsDiagnostics.appendGlobal(FsLog.catalogFetchLine(action, categoryId, source.server, cacheHit = false, rows = json.length()))
                }
                json
            } catch (e: Exception) {
                // An empty body and a body that is not a JSON array both surface as
                // XtreamLoadException, so callers handle one exception type.
                throw XtreamLoadException("bad json: $action")
            }
        }

    /** Lanza XtreamLoadException si el servidor no devuelve una respuesta válida. */
    private suspend fun getObject(
        source: XtreamSource,
        action: String,
        extra: Array<Pair<String, String>>
    ): JSONObject = withContext(Dispatchers.IO) {
        // Extra parameters are appended after action; the values are encoded in fetch, so callers
        // pass them raw.
        val body = fetch(source, listOf("action" to action) + extra)
            ?: throw XtreamLoadException("empty body: $action")
        try {
            JSONObject(body)
        } catch (e: Exception) {
            throw XtreamLoadException("bad json: $action")
        }
    }

    private fun fetch(source: XtreamSource, params: List<Pair<String, String>>): String? {
        // Credentials always come first, then the parameters in the order given.
        val url = buildString {
            append(source.server)
            append("/player_api.php?username=")
            append(enc(source.username))
            append("&password=")
            append(enc(source.password))
            // Only values are encoded; keys are appended as given, so they must already be
            // URL-safe.
            for ((key, value) in params) {
                append('&')
                append(key)
                append('=')
                append(enc(value))
            }
        }
        return execute(url)
    }

    /**
     * Returns null only when the response has no body; a non-2xx status throws before the body is
     * read.
     */
    private fun execute(url: String): String? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "InnovaPlayer/0.2")
            .get()
            .build()
        // use closes the response on every path, including the throw, so connections are handed
        // back to OkHttp's pool.
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw XtreamLoadException("http ${resp.code}")
            // string() reads the whole body into memory, which holds full catalogs at once.
            return resp.body?.string()
        }
    }

    /**
     * Form encoding turns a space into '+', which suits query values but not path segments.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** Encoding por segmento de ruta: espacios como %20 en lugar de +. */
    private fun encPath(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Panels send backdrop_path either as an array or as a single string; for an array only its
     * first entry is used.
     */
    private fun firstBackdrop(item: JSONObject): String {
        val arr = item.optJSONArray("backdrop_path")
        return if (arr != null && arr.length() > 0) {
            arr.optString(0, "")
        } else {
            item.optString("backdrop_path", "")
        }
    }

    // Los textos de EPG suelen venir en base64. Se intenta decodificar el
    // texto recortado; si falla o el resultado queda vacío, se devuelve el
    // texto recortado tal cual.
    private fun decodeEpgText(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return trimmed
        return try {
            // Base64.DEFAULT accepts line breaks in the input; invalid input throws
            // IllegalArgumentException, which lands in the catch below.
            val decoded = String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8).trim()
            decoded.ifBlank { trimmed }
        } catch (_: Exception) {
            trimmed
        }
    }

    companion object {
        /**
         * Five minutes, i.e. 300000 ms; entries are expired only when they are read.
         */
        private const val CATALOG_CACHE_TTL_MS = 5 * 60_000L
        /**
         * Maximum number of cached keys before the whole cache is dropped.
         */
        private const val CATALOG_CACHE_MAX = 96

        /** Acciones de lista completa cuyo resultado se cachea; el resto se pide siempre. */
        private val CACHEABLE_ACTIONS = setOf(
            "get_live_categories",
            "get_vod_categories",
            "get_series_categories",
            "get_live_streams",
            "get_vod_streams",
            "get_series"
        )

        // Process-lifetime cache shared by all instances.
        private val catalogCache = HashMap<String, Pair<Long, JSONArray>>()
        private val catalogCacheLock = Any()

        /**
         * The lock makes lookups and removals atomic, since requests run in parallel on the IO
         * dispatcher.
         */
        private fun cachedCatalogArray(key: String): JSONArray? = synchronized(catalogCacheLock) {
            val entry = catalogCache[key] ?: return null
            // Strictly greater: an entry exactly 300000 ms old is still returned.
            if (System.currentTimeMillis() - entry.first > CATALOG_CACHE_TTL_MS) {
                catalogCache.remove(key)
                return null
            }
            entry.second
        }

        /**
         * Each store records its own time, so re-fetching a key restarts its five minutes.
         */
        private fun storeCatalogArray(key: String, array: JSONArray) = synchronized(catalogCacheLock) {
            // With 96 entries present the whole map is cleared before the insert, leaving one
            // entry, even when the key being written already exists.
            if (catalogCache.size >= CATALOG_CACHE_MAX) catalogCache.clear()
            catalogCache[key] = System.currentTimeMillis() to array
        }

        /** Acepta "http://host:port", "host:port" o "host". */
        fun normalizeBase(input: String): String {
            var base = input.trim().trimEnd('/')
            if (!base.startsWith("http://", true) && !base.startsWith("https://", true)) {
                base = "http://$base"
            }
            return base
        }

        /**
         * Matches four digits in brackets at the very end, trailing spaces allowed: "Movie (2019)"
         * gives 2019, "Movie (2019) [HD]" gives nothing.
         */
        private val YEAR_IN_NAME = Regex("""\((\d{4})\)\s*$""")

        fun yearFromName(name: String): Int? =
            YEAR_IN_NAME.find(name)?.groupValues?.get(1)?.toIntOrNull()

        /**
         * Reads only the first four characters: "2021-05-03" gives 2021, "05/03/2021" gives null,
         * and so does a null or shorter value.
         */
        fun yearFromDate(raw: String?): Int? {
            val text = raw?.trim().orEmpty()
            return if (text.length >= 4) text.substring(0, 4).toIntOrNull() else null
        }
    }
}
