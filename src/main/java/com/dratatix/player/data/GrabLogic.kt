/*
 * Pure helpers for recording and downloading. They tell HLS from progressive URLs, parse an HLS
 * playlist into variants or segments, decide whether a URL can be grabbed, and build record
 * windows. They also format sizes, percentages and file names. Nothing keeps state: parsePlaylist
 * feeds bestVariantIndex and downloadSupported, and safeFileBase gives RecordingService its .ts
 * file names.
 */
package com.dratatix.player.data

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Pure helpers of the record/download feature: URL kinds, HLS playlist parsing, record windows,
 * sizes, percentages, the storage cap and file names.
 */
object GrabLogic {

    /** How a URL is fetched: HLS playlists segment by segment, anything else as one stream. */
    enum class UrlKind { HLS, PROGRESSIVE }

    /** Container of a media playlist's segments; OTHER is e.g. audio-only or subtitle segments. */
    enum class SegmentKind { TS, FMP4, OTHER }

    /**
     * uri is absolute after resolve; durationSeconds comes from the #EXTINF just before it, or is
     * 0.0 when there was none.
     */
    data class Segment(val uri: String, val durationSeconds: Double)

    /**
     * A parsed playlist: a master one lists [variantUris] (with [variantBandwidths] at the same
     * index), a media one ([isMedia]) lists [segments]. All URIs are absolute.
     */
    data class HlsPlaylist(
        val isMedia: Boolean,
        val variantUris: List<String>,
        val variantBandwidths: List<Long>,
        val segments: List<Segment>,
        val mediaSequence: Long,
        val targetDurationSeconds: Int,
        val initSegmentUri: String?,
        val endList: Boolean,
        val segmentKind: SegmentKind,
    )

    /** A record window in epoch ms; [startsNow] when it has already begun. */
    data class Window(val startsNow: Boolean, val startEpochMs: Long, val stopEpochMs: Long)

    /** Length of a "record now" with no known programme end. */
    private const val RECORD_NOW_MS = 2 * 60 * 60 * 1000L

    /** HLS when the URL path ends in ".m3u8" (any case), else progressive. */
    fun classifyUrl(url: String): UrlKind =
        if (pathOf(url).lowercase(Locale.ROOT).endsWith(".m3u8")) UrlKind.HLS else UrlKind.PROGRESSIVE

    /** Parses playlist [text] fetched from [baseUrl]; relative URIs are resolved against it. */
    fun parsePlaylist(text: String, baseUrl: String): HlsPlaylist {
        val variants = mutableListOf<String>()
        val bandwidths = mutableListOf<Long>()
        val segments = mutableListOf<Segment>()
        var mediaSequence = 0L
        var targetDuration = 0
        var initUri: String? = null
        var endList = false
        // The pending values carry a tag's data to the URI line after it, and are cleared once
        // used.
        var pendingBandwidth: Long? = null
        var pendingDuration: Double? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                // A missing or unreadable BANDWIDTH becomes 0, which is still non-null, so the
                // next URI is still taken as a variant.
                line.startsWith("#EXT-X-STREAM-INF:") ->
                    pendingBandwidth = attribute(line, "BANDWIDTH")?.toLongOrNull() ?: 0L
                // "#EXTINF:6.006,Title" gives 6.006; an unreadable duration gives 0.0.
                line.startsWith("#EXTINF:") ->
                    pendingDuration = line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    mediaSequence = line.substringAfter(':').trim().toLongOrNull() ?: 0L
                // Read as a decimal and truncated, so "10.5" gives 10.
                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    targetDuration = line.substringAfter(':').trim().toDoubleOrNull()?.toInt() ?: 0
                // Only the URI attribute is kept, made absolute; a later MAP tag replaces an
                // earlier one.
                line.startsWith("#EXT-X-MAP:") ->
                    initUri = attribute(line, "URI")?.let { resolve(baseUrl, it) }
                line.startsWith("#EXT-X-ENDLIST") -> endList = true
                // Every other tag and comment line is skipped.
                line.startsWith("#") -> Unit
                // A URI line belongs to the tag just before it: a variant after STREAM-INF, else a segment.
                pendingBandwidth != null -> {
                    variants += resolve(baseUrl, line)
                    bandwidths += pendingBandwidth
                    pendingBandwidth = null
                }
                else -> {
                    // Clearing the duration means a segment without its own #EXTINF gets 0.0, not
                    // the previous segment's value.
                    segments += Segment(resolve(baseUrl, line), pendingDuration ?: 0.0)
                    pendingDuration = null
                }
            }
        }
        // An init segment from #EXT-X-MAP always means fMP4. Otherwise the first segment's
        // extension decides, e.g. "seg1.m4s" gives FMP4 and "a.aac" gives OTHER.
        val kind = when {
            initUri != null -> SegmentKind.FMP4
            else -> when (segments.firstOrNull()?.let { extensionOf(it.uri) }) {
                "m4s", "mp4", "m4v", "m4a", "cmfv", "cmfa" -> SegmentKind.FMP4
                "aac", "mp3", "ac3", "ec3", "vtt", "webvtt" -> SegmentKind.OTHER
                // .ts and extension-less segment URLs are taken as TS.
                else -> SegmentKind.TS
            }
        }
        // Any variant makes it a master playlist; a playlist with neither variants nor segments
        // counts as a media playlist with no segments.
        return HlsPlaylist(
            isMedia = variants.isEmpty(),
            variantUris = variants,
            variantBandwidths = bandwidths,
            segments = segments,
            mediaSequence = mediaSequence,
            targetDurationSeconds = targetDuration,
            initSegmentUri = initUri,
            endList = endList,
            segmentKind = kind,
        )
    }

    /** Index of the highest-bandwidth variant (the first on a tie); -1 when there is none. */
    fun bestVariantIndex(playlist: HlsPlaylist): Int =
        playlist.variantUris.indices.maxByOrNull { playlist.variantBandwidths.getOrElse(it) { 0L } } ?: -1

    /** Progressive URLs always; HLS only as a media playlist with TS or fMP4 segments. */
    fun downloadSupported(kind: UrlKind, playlist: HlsPlaylist? = null): Boolean = when (kind) {
        UrlKind.PROGRESSIVE -> true
        // An empty or OTHER-kind media playlist, a master playlist, or no playlist at all cannot
        // be downloaded.
        UrlKind.HLS -> playlist != null && playlist.isMedia && playlist.segments.isNotEmpty() &&
            playlist.segmentKind != SegmentKind.OTHER
    }

    /** A "record now" window: from [nowMs] for a fixed length. */
    fun windowForNow(nowMs: Long): Window = Window(true, nowMs, nowMs + RECORD_NOW_MS)

    /**
     * The window of a programme, its own start and stop in ms (the start is never shifted, so
     * scheduled entries match the programme start); null when it has ended or has no length.
     */
    fun windowForProgram(startSec: Long, stopSec: Long, nowMs: Long): Window? {
        val startMs = startSec * 1000L
        val stopMs = stopSec * 1000L
        // e.g. start 1000 s, stop 4600 s, now 2,000,000 ms: both checks pass, and startsNow is
        // true since 1,000,000 ms is not later than now.
        if (stopMs <= startMs || stopMs <= nowMs) return null
        return Window(startMs <= nowMs, startMs, stopMs)
    }

    /** Binary units with one decimal, e.g. 1536 gives "1.5 KB"; under 1 KB in bytes. */
    fun humanSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        // Divides by 1024 until under 1024 or at TB, e.g. 1,572,864 bytes gives 1536.0 KB, then
        // 1.5 MB.
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // Locale.US keeps a dot as the decimal separator on every device.
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** Whole percent of [done] in [total], 0..100; 0 when the total is unknown. */
    fun percent(done: Int, total: Int): Int = percent(done.toLong(), total.toLong())

    /**
     * Computed in Long so done * 100 cannot overflow; e.g. 3 of 8 gives 300 / 8 = 37, and a done
     * above total is capped at 100.
     */
    fun percent(done: Long, total: Long): Int =
        if (total <= 0L) 0 else (done * 100 / total).coerceIn(0L, 100L).toInt()

    /** Whether [used] plus [extra] bytes stay within [cap]; a cap of 0 or below means none. */
    fun fitsInCap(used: Long, cap: Long, extra: Long): Boolean = cap <= 0L || used + extra <= cap

    /** Lowercase extension of the URL's last path segment, without the dot; "" when none. */
    fun extensionOf(url: String): String {
        val name = pathOf(url).substringAfterLast('/')
        return if ('.' in name) name.substringAfterLast('.').lowercase(Locale.ROOT) else ""
    }

    /**
     * [title] as a file name base: letters, digits, space, '.', '-' and '_' kept, anything else
     * becomes '_', at most 60 characters; [fallback] when nothing usable is left.
     */
    fun safeFileBase(title: String, fallback: String): String {
        // e.g. "News: 9/10" becomes "News_ 9_10". A title of only symbols, such as "???", trims
        // down to blank and yields fallback. The last trim removes a space left at the cut by
        // take(60).
        val cleaned = title.map { if (it.isLetterOrDigit() || it in " .-_") it else '_' }
            .joinToString("")
            .trim(' ', '.', '_')
            .take(60)
            .trim()
        return cleaned.ifBlank { fallback }
    }

    /**
     * The fragment is cut before the query, so a '?' inside a fragment does not shorten the path.
     */
    private fun pathOf(url: String): String = url.substringBefore('#').substringBefore('?')

    /**
     * Relative URIs follow OkHttp's HttpUrl resolution. When baseUrl is not an http or https URL,
     * or resolution gives nothing, uri is returned as written.
     */
    private fun resolve(baseUrl: String, uri: String): String =
        baseUrl.toHttpUrlOrNull()?.resolve(uri)?.toString() ?: uri

    /** Value of attribute [name] in a tag line, without quotes. */
    private fun attribute(line: String, name: String): String? =
        Regex("""[:,]$name=("[^"]*"|[^,]*)""").find(line)?.groupValues?.get(1)?.trim('"')
}
