/*
 * Normalizes trailer input: a bare 11-character ID or a recognised YouTube link becomes a
 * canonical watch URL, other http(s) links pass through, and anything else yields an empty string.
 */
package com.dratatix.player.data

import java.net.URI
import java.util.Locale

object TrailerLinks {
    private val ID_REGEX = Regex("^[A-Za-z0-9_-]{11}$")
    private val WATCH_REGEX = Regex(
        "(?:youtube\\.com/(?:watch\\?[^\\s#]*v=|embed/|shorts/|live/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})",
    )

    fun watchUrl(videoId: String): String =
        "https://www.youtube.com/watch?v=$videoId"

    fun normalize(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return ""

        if (ID_REGEX.matches(value)) return watchUrl(value)

        // Pulls the ID from longer forms such as youtu.be/abcdefghijk before any scheme checks.
        videoId(value)?.let { return watchUrl(it) }

        if (value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("https://", ignoreCase = true)
        ) {
            return value
        }

        // Scheme-less input gets https only for these prefixes; other text, such as a plain title,
        // becomes empty.
        return if (value.startsWith("www.", ignoreCase = true) ||
            value.startsWith("youtube.com/", ignoreCase = true) ||
            value.startsWith("youtu.be/", ignoreCase = true)
        ) {
            "https://$value"
        } else {
            ""
        }
    }

    fun videoId(url: String): String? {
        return WATCH_REGEX.find(url)?.groupValues?.get(1)
    }

    fun isYouTube(url: String): Boolean {
        // Unparseable URLs or ones without a host give an empty host, so they count as
        // non-YouTube.
        val host = runCatching { URI(url).host.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
        return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
    }
}
