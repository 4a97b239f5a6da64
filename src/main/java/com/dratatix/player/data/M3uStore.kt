/*
 * Fetches a playlist over HTTP on the IO dispatcher and parses it. It writes the raw text to a
 * per-source file, keeps the parsed result in an in-process map and stores the fetch time in
 * shared preferences. Reads try memory first, then the file, which is parsed once and memoized.
 * Until refresh has written a file, those reads return null or empty. channels() combines the two
 * paths, and toChannels turns parsed items into LiveChannel values with duplicate URLs dropped.
 */
package com.dratatix.player.data

import android.content.Context
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches + caches M3U playlists. Cache file per source under filesDir/m3u/. */
object M3uStore {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    private const val MAX_BYTES = 60L * 1024 * 1024 // 60 MB hard cap
    private const val PREFS = "innova_m3u_cache"

    /**
     * Keyed by source id. refresh replaces an entry and clearCache removes it.
     */
    private val memoryCache = HashMap<String, M3uPlaylist>()

    private fun cacheFile(context: Context, sourceId: String): java.io.File {
        val dir = java.io.File(context.filesDir, "m3u").apply { mkdirs() }
        // For example, id "my src.1" becomes file "my_src_1.m3u".
        val safe = sourceId.replace(Regex("[^A-Za-z0-9-]"), "_")
        return java.io.File(dir, "$safe.m3u")
    }

    fun cachedPlaylist(context: Context, source: PlayerSource.M3u): M3uPlaylist? {
        memoryCache[source.id]?.let { return it }
        val file = cacheFile(context, source.id)
        if (!file.exists()) return null
        return M3uParser.parse(file.readText()).also { memoryCache[source.id] = it }
    }

    /** Channels from cache only (empty if none yet). Reads the cache file synchronously. */
    fun cachedChannels(context: Context, source: PlayerSource.M3u): List<LiveChannel> =
        cachedPlaylist(context, source)?.let { toChannels(it) } ?: emptyList()

    fun headerEpgUrls(context: Context, source: PlayerSource.M3u): List<String> =
        cachedPlaylist(context, source)?.headerEpgUrls ?: emptyList()

    /**
     * Always fetches, ignoring both caches. A non-2xx status, a missing body or an oversized body
     * throws XtreamLoadException.
     */
    suspend fun refresh(context: Context, source: PlayerSource.M3u): M3uLoadResult =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(source.url)
                .header("User-Agent", "InnovaPlayer/0.5")
                .get()
                .build()
            val text = http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw XtreamLoadException("m3u http ${resp.code}")
                val body = resp.body ?: throw XtreamLoadException("m3u empty body")
                // contentLength() is -1 when no length is sent, so only a declared size above 60
                // MB is rejected here.
                if (body.contentLength() > MAX_BYTES) throw XtreamLoadException("m3u too large")
                body.string()
            }
            val playlist = M3uParser.parse(text)
            // The file is written only after every HTTP check has passed, so a failed fetch leaves
            // the previous cache in place.
            cacheFile(context, source.id).writeText(text)
            memoryCache[source.id] = playlist
            val channels = toChannels(playlist)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("fetched_at_${source.id}", System.currentTimeMillis() / 1000)
                .apply()
            M3uLoadResult(channels, playlist.skippedLines, fromCache = false)
        }

    /**
     * Cache-aware load: cache when present, else fetch. Falls back to a cache filled meanwhile on
     * failure; with none, the failure (or cancellation) reaches the caller.
     */
    suspend fun channels(context: Context, source: PlayerSource.M3u): List<LiveChannel> {
        val cached = cachedChannels(context, source)
        // An empty channel list counts as no cache, so a source that parses to zero channels is
        // fetched on every call.
        if (cached.isNotEmpty()) return cached
        return try {
            refresh(context, source).channels
        } catch (e: Exception) {
            cachedChannels(context, source).ifEmpty { throw e }
        }
    }

    fun lastRefreshEpochSeconds(context: Context, sourceId: String): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("fetched_at_$sourceId", 0L)

    /**
     * Leaves the fetched_at preference alone, so lastRefreshEpochSeconds still reports the old
     * time.
     */
    fun clearCache(context: Context, sourceId: String) {
        memoryCache.remove(sourceId)
        cacheFile(context, sourceId).delete()
    }

    internal fun toChannels(playlist: M3uPlaylist): List<LiveChannel> {
        val seen = HashSet<String>()
        return playlist.items.mapIndexedNotNull { index, item ->
            if (!seen.add(item.url)) return@mapIndexedNotNull null
            // For example, a URL hash of -1 becomes id 4294967295.
            LiveChannel(
                // Unsigned, so the id stays positive: stores ignore ids of zero or below.
                id = item.url.hashCode().toLong() and 0xFFFFFFFFL,
                name = item.name,
                iconUrl = item.logoUrl,
                categoryId = item.group,
                num = index + 1,
                epgChannelId = item.tvgId,
                streamUrl = item.url,
            )
        }
    }

    /**
     * Each non-blank group text serves as both category id and name, and first-seen order is kept.
     */
    fun categoriesOf(channels: List<LiveChannel>): List<XtreamCategory> =
        channels.map { it.categoryId }.filter { it.isNotBlank() }
            .distinct().map { XtreamCategory(it, it) }
}
