package com.dratatix.player.data

import androidx.media3.common.Player

/** Single-line diagnostics for the fullscreen player (logcat + on-device log file). */
object FsLog {
    const val TAG = "INNOVA_FS"

    /**
     * Values outside 1–4 render as STATE_<n> rather than failing.
     */
    fun stateName(playbackState: Int): String =
        when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "STATE_$playbackState"
        }

    /** Tag-free one-liner: `event=… fs=… state=… pwr=… pos=… playing=…`. */
    fun line(
        event: String,
        isFullscreen: Boolean,
        playbackState: Int?,
        playWhenReady: Boolean?,
        positionMs: Long?,
        isPlaying: Boolean?,
    ): String {
        // Absent values print as "-", so every field is always present.
        val state = playbackState?.let(::stateName) ?: "-"
        val pwr = playWhenReady?.toString() ?: "-"
        val pos = positionMs?.toString() ?: "-"
        val playing = isPlaying?.toString() ?: "-"
        return "event=$event fs=$isFullscreen state=$state pwr=$pwr pos=$pos playing=$playing"
    }

    /** Free-text aspect label suffix: ` aspect=<mode>`. */
    fun aspectSuffix(aspectMode: String): String = " aspect=${aspectMode}"

    /** Video track identity, e.g. `1920x1080@5000000`. */
    fun tracksSignature(width: Int, height: Int, bitrate: Int): String =
        "${width}x${height}@${bitrate}"

    /** Track-change line: the base line plus ` tracks=<sig>`. */
    fun tracksLine(
        signature: String,
        isFullscreen: Boolean,
        playbackState: Int?,
        playWhenReady: Boolean?,
        positionMs: Long?,
        isPlaying: Boolean?,
    ): String =
        line("tracks", isFullscreen, playbackState, playWhenReady, positionMs, isPlaying) +
            " tracks=${signature}"

    /** Lifecycle line: the base line plus ` lifecycle=<kind>`. */
    fun lifecycleLine(
        kind: String,
        isFullscreen: Boolean,
        playbackState: Int?,
        playWhenReady: Boolean?,
        positionMs: Long?,
        isPlaying: Boolean?,
    ): String =
        line("lifecycle", isFullscreen, playbackState, playWhenReady, positionMs, isPlaying) +
            " lifecycle=${kind}"

    /**
     * `scheme://host[:port]` only — never path/query/userinfo, which may carry credentials.
     * Returns `"-"` when nothing safe can be extracted.
     */
    fun hostOf(url: String): String {
        val trimmed = url.trim()
        val schemeSep = trimmed.indexOf("://")
        // Input without "://" yields "-" rather than the raw string, which could carry
        // credentials.
        if (schemeSep < 0) return "-"
        val scheme = trimmed.substring(0, schemeSep).lowercase()
        val afterScheme = trimmed.substring(schemeSep + 3)
        val authority = afterScheme.takeWhile { it != '/' && it != '?' && it != '#' }
        // Without an '@', the authority is kept unchanged.
        val hostPort = authority.substringAfter('@') // drop any userinfo (credentials)
        if (hostPort.isBlank()) return "-"
        return "$scheme://$hostPort"
    }

    /** Collapse whitespace (incl. newlines) to single spaces and cap length — keeps entries one line. */
    fun oneLine(raw: String?, maxLen: Int = 160): String =
        raw.orEmpty().replace(Regex("[\\s]+"), " ").trim().let { s ->
            if (s.isEmpty()) "-" else s.take(maxLen)
        }

    /** Prefix `t=<elapsedMs> seq=N ` to a one-liner. */
    fun stamp(line: String, seq: Int, elapsedMs: Long): String =
        "t=$elapsedMs seq=$seq $line"

    /** ` k=v` pairs appended to a [line] body; values one-lined so the entry stays single-line. */
    fun kv(vararg pairs: Pair<String, Any?>): String =
        if (pairs.isEmpty()) "" else pairs.joinToString(" ", prefix = " ") { (k, v) -> "$k=${oneLine(v?.toString(), 60)}" }

    // --- Catalog / parental / source builders ---

    fun diagStartLine(versionName: String): String =
        "event=diag_start${kv("version" to versionName)}"

    /** Single-line catalog fetch log — logs only the server's scheme and host, never the raw URL. */
    fun catalogFetchLine(action: String, categoryId: String?, serverUrl: String, cacheHit: Boolean, rows: Int): String =
        "event=catalog_fetch" + kv(
            "action" to action,
            "category" to (categoryId.takeUnless { it.isNullOrBlank() } ?: "all"),
            "host" to hostOf(serverUrl),
            "cache" to if (cacheHit) "hit" else "miss",
            "rows" to rows,
        )

    fun catalogListLine(action: String, categoryId: String?, parsed: Int, distinctIds: Int, afterDedup: Int): String =
        "event=catalog_list" + kv(
            "action" to action,
            "category" to (categoryId.takeUnless { it.isNullOrBlank() } ?: "all"),
            "parsed" to parsed,
            "distinct" to distinctIds,
            "after" to afterDedup,
        )

    fun railPaintLine(rail: String, painted: Int): String =
        "event=catalog_rail_paint" + kv("rail" to rail, "painted" to painted)

    fun pipAttemptLine(surface: String, guard: String?, result: String, exceptionClass: String? = null, exceptionMessage: String? = null): String {
        // A null guard is logged as "none".
        var body = "event=pip_attempt" + kv("surface" to surface, "guard" to (guard ?: "none"), "result" to result)
        if (exceptionClass != null) {
            // Strip password=... secrets from exception messages.
            val safeMsg = oneLine(exceptionMessage).replace(Regex("(?i)(password=)[^&\\s]+"), "$1***")
            body += kv("exc" to oneLine(exceptionClass, 80), "msg" to safeMsg)
        }
        return body
    }

    fun parentalAttemptLine(kind: String, result: String): String =
        "event=parental_adult_attempt" + kv("kind" to kind, "result" to result)

    /** Overload that also records a non-blank surface and trigger. */
    fun parentalAttemptLine(
        kind: String,
        result: String,
        surface: String?,
        trigger: String?,
    ): String {
        var body = "event=parental_adult_attempt" + kv("kind" to kind, "result" to result)
        if (!surface.isNullOrBlank()) body += kv("surface" to surface)
        if (!trigger.isNullOrBlank()) body += kv("trigger" to trigger)
        return body
    }

    fun catalogSelectLine(kind: String, categoryId: String?, shown: Int): String =
        "event=catalog_select" + kv("kind" to kind, "category" to (categoryId.takeUnless { it.isNullOrBlank() } ?: "all"), "shown" to shown)

    fun parentalPinLine(result: String, context: String): String =
        "event=parental_pin" + kv("result" to result, "context" to context)

    fun parentalPinChangeLine(result: String, fromDefault: Boolean): String =
        "event=parental_pin_change" + kv("result" to result, "from_default" to fromDefault)

    /**
     * Unlike the kv builders, kind and result are inserted as given, without oneLine or a length
     * cap.
     */
    fun sourceLine(kind: String, url: String, result: String, exceptionClass: String?, exceptionMessage: String?): String {
        val msg = oneLine(exceptionMessage).replace(Regex("(?i)(password=)[^&\\s]+"), "$1***")
        return "event=source_error kind=$kind host=${hostOf(url)} result=$result exc=${oneLine(exceptionClass, 80)} msg=$msg"
    }
}
