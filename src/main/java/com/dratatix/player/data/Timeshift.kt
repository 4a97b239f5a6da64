package com.dratatix.player.data

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Timeshift / catch-up / TV-archive playback support.
 *
 * This is the pure core of the feature: no Android, no network, no time source.
 * Every function takes times and an injectable "now" as epoch seconds, so the
 * window / clamp / availability logic is deterministic.
 *
 * The replay URL has the form:
 *
 * ```
 * {server}/timeshift/{username}/{password}/{duration_minutes}/{start}/{stream_id}.ts
 * ```
 *
 * where
 *  - `{duration_minutes}` is the requested window length in MINUTES (see
 *    [durationMinutes]);
 *  - `{start}` is the window start formatted as `yyyy-MM-dd:HH-mm` (UTC, see [startParam]);
 *  - `{stream_id}` is the channel's live stream id.
 *
 * ### Time representation
 *
 * All functions take/return **UNIX epoch seconds**.
 */
object Timeshift {

    const val SECONDS_PER_DAY = 86_400L

    /**
     * Resolve the number of days of TV archive a channel supports.
     *
     * Inputs are the raw archive fields:
     *  - [flagRaw]: the archive flag (`"1"` style, or bool-ish)
     *  - [durationRaw]: the retention in days (often a string, possibly blank)
     *
     * Returns 0 when the channel does NOT support catch-up at all. When it does, the
     * retention is the explicit positive day count if present, otherwise 1.
     */
    fun archiveDays(flagRaw: String?, durationRaw: String?): Int {
        if (!isEnabled(flagRaw)) return 0
        // A null, blank, non-numeric, zero or negative duration on an enabled channel becomes 1
        // day. For example ("1", "7") gives 7, ("true", "") gives 1, and ("0", "7") gives 0.
        val days = durationRaw?.trim()?.toIntOrNull() ?: 0
        return if (days > 0) days else 1
    }

    /** True when the raw archive flag indicates the channel supports timeshift. */
    fun isEnabled(flagRaw: String?): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device language. Any other value,
        // such as "2", counts as disabled.
        return when (flagRaw?.trim()?.lowercase(Locale.ROOT)) {
            "1", "true", "yes" -> true
            else -> false
        }
    }

    /**
     * Oldest instant the server can replay, in epoch seconds, given "now" and the channel's
     * retention in days, floored to the hour. A non-positive retention collapses to
     * [nowEpochSeconds] floored to the hour. Otherwise it is
     * `nowEpochSeconds - archiveDays * 86400`, floored to the hour.
     */
    fun archiveWindowStart(nowEpochSeconds: Long, archiveDays: Int): Long {
        if (archiveDays <= 0) return floorHour(nowEpochSeconds)
        // For now = 1_000_005_000 and 1 day, 999_918_600 floors to 999_918_000.
        return floorHour(nowEpochSeconds - archiveDays.toLong() * SECONDS_PER_DAY)
    }

    /** Snap an epoch-seconds value down to the containing hour boundary. */
    private fun floorHour(epochSeconds: Long): Long {
        val hourSeconds = 3600L
        // Kotlin's % keeps the dividend's sign, so negative inputs round toward zero; for example,
        // -1 becomes 0.
        return epochSeconds - (epochSeconds % hourSeconds)
    }

    /**
     * Clamp a proposed archive-window start to the earliest instant the server still
     * retains.
     *
     * If [proposedStart] is older than the oldest-available cutoff ([archiveWindowStart]),
     * it is moved up to that cutoff. A proposedStart already at or after the cutoff is
     * returned unchanged. A non-positive [maxArchiveDays] returns [proposedStart] as is.
     */
    fun clampWindowStart(
        proposedStart: Long,
        nowEpochSeconds: Long,
        maxArchiveDays: Int,
    ): Long {
        if (maxArchiveDays <= 0) return proposedStart
        val cutoff = archiveWindowStart(nowEpochSeconds, maxArchiveDays)
        // Since the cutoff is floored to the hour, the accepted start can be up to 59m59s earlier
        // than exactly maxArchiveDays ago.
        return max(proposedStart, cutoff)
    }

    /**
     * Whether a single past programme is replayable right now.
     *
     * A programme is playable iff:
     *  - the channel supports catch-up ([archiveDays] > 0), AND
     *  - its stop is after its start, AND
     *  - it has actually ENDED (stop <= now) — live / future programmes are never replayed,
     *    AND
     *  - it begins no more than [archiveDays] ago (start >= now - days*86400).
     */
    fun isPlayable(
        startEpochSeconds: Long,
        stopEpochSeconds: Long,
        nowEpochSeconds: Long,
        archiveDays: Int,
    ): Boolean {
        if (archiveDays <= 0) return false
        // Must be fully over, and must begin no earlier than the oldest retained instant.
        if (stopEpochSeconds <= startEpochSeconds) return false
        // A programme ending exactly at now counts as ended.
        if (stopEpochSeconds > nowEpochSeconds) return false
        // This cutoff is not floored to the hour, unlike clampWindowStart's, so a start in that
        // floored margin is clamped as valid here yet reported unplayable.
        val cutoff = nowEpochSeconds - archiveDays.toLong() * SECONDS_PER_DAY
        return startEpochSeconds >= cutoff
    }

    /**
     * The `{duration_minutes}` segment for a replay window: the programme length rounded UP
     * to whole minutes. A positive length shorter than a minute still yields 1; a
     * non-positive length yields 0.
     */
    fun durationMinutes(startEpochSeconds: Long, stopEpochSeconds: Long): Int {
        val seconds = stopEpochSeconds - startEpochSeconds
        if (seconds <= 0) return 0
        // Rounds up. For example, 61s gives 2, 60s gives 1 and 1s gives 1.
        val minutes = ((seconds + 59L) / 60L).toInt()
        return max(1, minutes)
    }

    /**
     * Format the window start as the `{start}` URL segment, `yyyy-MM-dd:HH-mm` (UTC).
     */
    fun startParam(startEpochSeconds: Long): String {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Locale.US keeps ASCII digits. Epoch 0 gives "1970-01-01:00-00".
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(startEpochSeconds * 1000L))
    }

    /**
     * Build the replay URL for one programme.
     *
     * @param server   the source base URL; surrounding whitespace and trailing slashes
     *                 are removed.
     * @param streamId the channel's live stream id.
     */
    fun url(
        server: String,
        username: String,
        password: String,
        streamId: Long,
        startEpochSeconds: Long,
        stopEpochSeconds: Long,
    ): String {
        val base = server.trim().trimEnd('/')
        val duration = durationMinutes(startEpochSeconds, stopEpochSeconds)
        val start = startParam(startEpochSeconds)
        // Duration is 0 when stop is not after start. In encPath a literal '+' is first encoded as
        // %2B, so the replace only rewrites encoded spaces.
        return base +
            "/timeshift/" + encPath(username) +
            "/" + encPath(password) +
            "/" + duration +
            "/" + start +
            "/" + streamId +
            ".ts"
    }

    /** Encode a single URL path segment (spaces as %20). */
    private fun encPath(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
