/*
 * Routes catalog, guide and catch-up queries to whichever source SourcesStore reports as active.
 * Xtream sources go to one shared XtreamClient, M3U sources go to M3uStore, and an absent source
 * yields empty results. Live listings pass through a parental filter that resolves category names
 * through liveCategories. VOD and series come only from Xtream sources. Guide lookups merge user
 * EPG feeds with the source's own feed, fall back to the Xtream short EPG, and strip overlaps
 * before returning.
 */
package com.dratatix.player.data

import android.content.Context

/**
 * Data access facade over the active [PlayerSource].
 */
object Catalog {
    /**
     * One client instance serves every source, because each call passes in the source it targets.
     */
    private val xtream = XtreamClient()
    /**
     * This object keeps no copy of the active source; every query asks SourcesStore again.
     */
    fun activeSource(context: Context): PlayerSource? = SourcesStore.active(context)

    fun activeName(context: Context): String? = activeSource(context)?.name
    fun hasSource(context: Context) = activeSource(context) != null

    /* --------------------------------- Live ---------------------------------- */

    suspend fun liveCategories(context: Context): List<XtreamCategory> =
        when (val s = activeSource(context)) {
            is PlayerSource.Xtream -> xtream.liveCategories(s.toXtreamSource())
            is PlayerSource.M3u -> M3uStore.categoriesOf(M3uStore.channels(context, s))
            null -> emptyList()
        }

    suspend fun liveStreams(context: Context, categoryId: String?): List<LiveChannel> {
        // M3U channels are filtered by category locally; a null or blank id returns the whole
        // playlist.
        val all = when (val s = activeSource(context)) {
            is PlayerSource.Xtream -> xtream.liveStreams(s.toXtreamSource(), categoryId)
            is PlayerSource.M3u -> M3uStore.channels(context, s).let { list ->
                if (categoryId.isNullOrBlank()) list else list.filter { it.categoryId == categoryId }
            }
            null -> emptyList()
        }
        // The parental rule runs after dispatch, so Xtream and M3U channels follow the same lock.
        return all.filterNotLockedForParental(context)
    }

    /** Drops channels whose category name is parentally blocked, unless parental lock is open. */
    private suspend fun List<LiveChannel>.filterNotLockedForParental(context: Context): List<LiveChannel> {
        // Channel category names are lowercased before lookup, so only lowercase entries in this
        // set can match.
        val locked = ParentalStore.blockedCategoryNames(context)
        // Returning early skips the category fetch below when nothing is blocked or the lock is
        // open.
        if (locked.isEmpty() || ParentalStore.isUnlocked(context)) return this
        // Category names are fetched again here, because LiveChannel carries only a category id.
        val nameById = liveCategories(context).associate { it.id to it.name }
        // An unknown category id is compared as-is, so id "12" with no matching category is tested
        // as "12".
        return filterNot { ch -> (nameById[ch.categoryId] ?: ch.categoryId).lowercase() in locked }
    }

    fun liveUrl(context: Context, channel: LiveChannel): String {
        if (channel.streamUrl.isNotBlank()) return channel.streamUrl
        // With an M3U source or no active source, the result is an empty string.
        val s = activeSource(context) as? PlayerSource.Xtream ?: return ""
        return xtream.liveUrl(s.toXtreamSource(), channel.id)
    }

    /**
     * Stream URL for a given source, which need not be the active one.
     */
    fun liveUrlFor(source: PlayerSource, channel: LiveChannel): String = when (source) {
        is PlayerSource.M3u -> channel.streamUrl
        is PlayerSource.Xtream ->
            if (channel.streamUrl.isNotBlank()) channel.streamUrl
            else xtream.liveUrl(source.toXtreamSource(), channel.id)
    }

    /**
     * Falls back to the raw category id when no category carries that id.
     */
    suspend fun categoryNameOf(context: Context, channel: LiveChannel): String {
        val nameById = liveCategories(context).associate { it.id to it.name }
        return nameById[channel.categoryId] ?: channel.categoryId
    }

    /* ---------------------------------- VOD ---------------------------------- */

    suspend fun vodCategories(context: Context): List<XtreamCategory> =
        activeXtream(context)?.let { xtream.vodCategories(it) } ?: emptyList()

    /**
     * count passes null here to size the whole library.
     */
    suspend fun vodStreams(context: Context, categoryId: String?): List<VodItem> =
        activeXtream(context)?.let { xtream.vodStreams(it, categoryId) } ?: emptyList()

    suspend fun seriesCategories(context: Context): List<XtreamCategory> =
        activeXtream(context)?.let { xtream.seriesCategories(it) } ?: emptyList()

    suspend fun seriesList(context: Context, categoryId: String?): List<SeriesItem> =
        activeXtream(context)?.let { xtream.seriesList(it, categoryId) } ?: emptyList()

    /** IDs of VOD items the server flags as adult. */
    suspend fun adultVodIds(context: Context): Set<Long> =
        activeXtream(context)?.let { xtream.adultVodIds(it) } ?: emptySet()

    /** IDs of live categories that [AdultContent] classifies as adult. */
    suspend fun adultLiveCategoryIds(context: Context): Set<String> =
        AdultContent.adultCategoryIds(liveCategories(context))

    /**
     * Empty for M3U sources, because seriesCategories is Xtream-only.
     */
    suspend fun adultSeriesCategoryIds(context: Context): Set<String> =
        AdultContent.adultCategoryIds(seriesCategories(context))

    /** Total title count for a library section. */
    suspend fun count(context: Context, kind: String): Int = when (kind) {
        "vod" -> vodStreams(context, null).size
        "series" -> seriesList(context, null).size
        else -> liveStreams(context, null).size
    }

    /**
     * Null for M3U or no source, which the VOD and series functions turn into empty results.
     */
    private fun activeXtream(context: Context) = activeSource(context)?.let {
        when (it) {
            is PlayerSource.Xtream -> it.toXtreamSource()
            is PlayerSource.M3u -> null
        }
    }

    /* ---------------------------------- EPG ---------------------------------- */

    /** The guide feeds to merge: user EPG sources, plus the active source's own. */
    private suspend fun epgFeeds(context: Context): List<EpgFeed> {
        // User feeds are added first, so their offsets are kept when the source lists the same
        // URL.
        val feeds = mutableListOf<EpgFeed>()
        EpgSourcesStore.all(context).forEach { feeds += EpgFeed(it.url, it.offsetMinutes) }
        when (val s = activeSource(context)) {
            is PlayerSource.M3u -> {
                // URLs saved on the source win; playlist header URLs are read only when none are
                // saved.
                val urls = s.epgUrls.ifEmpty { M3uStore.headerEpgUrls(context, s) }
                urls.forEach { u -> if (feeds.none { it.url == u }) feeds += EpgFeed(u, 0) }
            }
            is PlayerSource.Xtream -> {
                val u = xtream.xmltvUrl(s.toXtreamSource())
                if (feeds.none { it.url == u }) feeds += EpgFeed(u, 0)
            }
            null -> Unit
        }
        return feeds
    }

    suspend fun epgPrograms(context: Context, channel: LiveChannel, fromSec: Long, toSec: Long): List<EpgProgram> {
        val feeds = epgFeeds(context)
        val guide = XmltvRepository.mergedGuide(context, feeds)

        // Insertion order puts the EPG id before the normalized name, and a repeated key is stored
        // once.
        val keys = LinkedHashSet<String>()
        if (channel.epgChannelId.isNotBlank()) keys += channel.epgChannelId
        XmltvGuide.normalizeKey(channel.name).takeIf { it.isNotBlank() }?.let { keys += it }
        // Keeps programmes that intersect the window; one ending exactly at fromSec fails
        // stopEpochSeconds > fromSec and is dropped.
        val fromXmltv = guide.programsFor(keys)
            .filter { it.stopEpochSeconds > fromSec && it.startEpochSeconds < toSec }
        // Any XMLTV match means the short EPG is never requested.
        if (fromXmltv.isNotEmpty()) return deoverlap(fromXmltv)

        // Fall back to the Xtream short EPG only for Xtream-fed channels.
        val xt = activeXtream(context) ?: return emptyList()
        // A channel with its own stream URL has no Xtream stream id, so the short EPG cannot serve
        // it.
        if (channel.streamUrl.isNotBlank()) return emptyList()
        val programs = try {
            // Requests up to 40 entries; any exception yields an empty guide instead of
            // propagating.
            xtream.shortEpgList(xt, channel.id, 40)
        } catch (e: Exception) {
            emptyList()
        }
        return deoverlap(programs.filter { it.stopEpochSeconds > fromSec && it.startEpochSeconds < toSec })
    }

    /* ------------------------------ Catch-up TV ------------------------------ */

    /** Past programmes still inside the channel's catch-up archive window, newest first. */
    suspend fun archivePrograms(context: Context, channel: LiveChannel, nowSec: Long): List<EpgProgram> {
        if (!channel.hasArchive) return emptyList()
        // The window start depends on archiveDays, and the XMLTV or short-EPG lookup is reused for
        // that span.
        val start = Timeshift.archiveWindowStart(nowSec, channel.archiveDays)
        return epgPrograms(context, channel, start, nowSec)
            .filter { Timeshift.isPlayable(it.startEpochSeconds, it.stopEpochSeconds, nowSec, channel.archiveDays) }
            .sortedByDescending { it.startEpochSeconds }
    }

    /** The catch-up URL for a past programme, or "" when it cannot be played back. */
    fun timeshiftUrl(context: Context, channel: LiveChannel, program: EpgProgram): String {
        // Only Xtream-id channels with an archive can time-shift.
        if (!channel.hasArchive || channel.streamUrl.isNotBlank()) return ""
        // Uses wall-clock epoch seconds rather than a caller-supplied time.
        val now = System.currentTimeMillis() / 1000
        if (!Timeshift.isPlayable(program.startEpochSeconds, program.stopEpochSeconds, now, channel.archiveDays)) return ""
        val s = activeXtream(context) ?: return ""
        return xtream.timeshiftUrl(s, channel.id, program)
    }

    /** The programme airing at [nowSec], or null when none is known. */
    suspend fun epgNow(context: Context, channel: LiveChannel, nowSec: Long): EpgNow? {
        // Looks one hour back and two ahead, so nowSec 7200 queries 3600 to 14400.
        val list = epgPrograms(context, channel, nowSec - 3600, nowSec + 2 * 3600)
        // The list is sorted and free of overlaps, so the first covering programme is the current
        // one.
        val cur = list.firstOrNull { it.covers(nowSec) } ?: return null
        return EpgNow(cur.title, cur.startEpochSeconds, cur.stopEpochSeconds)
    }

    /**
     * Sorts programmes by start, then stop, and drops any programme that overlaps
     * one already kept, so the result tiles without overlapping.
     */
    private fun deoverlap(programs: List<EpgProgram>): List<EpgProgram> {
        val out = ArrayList<EpgProgram>(programs.size)
        // Sorting by start, then stop, means an earlier or shorter programme is kept ahead of a
        // later one that clashes with it.
        for (p in programs.sortedWith(compareBy({ it.startEpochSeconds }, { it.stopEpochSeconds }))) {
            val clashes = out.any {
                // Half-open test: 10:00–11:00 and 10:30–11:30 clash, so the second is dropped, but
                // a programme starting exactly at 11:00 does not.
                p.startEpochSeconds < it.stopEpochSeconds && p.stopEpochSeconds > it.startEpochSeconds
            }
            if (!clashes) out += p
        }
        return out
    }
}
