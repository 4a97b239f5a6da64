/*
 * Walks the text one trimmed line at a time and holds the latest #EXTINF title and attributes
 * until the next line that is neither a comment nor blank, which becomes that entry's URL. A URL
 * line with no pending title is counted in the skipped total and not added. Items, header EPG URLs
 * and the skipped count go into one M3uPlaylist.
 */
package com.dratatix.player.data

import java.util.HashMap

/** Pure M3U/M3U8 parser (no Android deps). Understands #EXTM3U header, #EXTINF lines with tvg-id/tvg-logo/group-title, #EXTGRP groups, and x-tvg-url/url-tvg header EPG URLs. */
object M3uParser {
    fun parse(text: String): M3uPlaylist {
        val items = mutableListOf<M3uItem>()
        val headerEpgUrls = mutableListOf<String>()
        var skipped = 0

        var name: String? = null
        var tvgId = ""
        var logo = ""
        var group = ""
        // Not cleared by reset(), so a #EXTGRP value applies to every later entry without a
        // group-title until another #EXTGRP replaces it.
        var extGrpFallback = ""

        // Pending #EXTINF data is cleared once a URL line consumes it
        fun reset() { name = null; tvgId = ""; logo = ""; group = "" }

        text.lineSequence().forEach line@{ raw ->
            val line = raw.trim()
            when {
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    val attrs = attributes(line)
                    (attrs["x-tvg-url"] ?: attrs["url-tvg"])?.let { raw ->
                        raw.split(',')
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .forEach { headerEpgUrls.add(it) }
                    }
                }
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val attrs = attributes(line)
                    tvgId = attrs["tvg-id"].orEmpty()
                    logo = attrs["tvg-logo"].orEmpty()
                    group = attrs["group-title"].orEmpty()
                    // The title is the text after the last comma, so `#EXTINF:-1 tvg-id="a",News`
                    // gives "News". With no comma the title is null, and the following URL is
                    // skipped.
                    name = line.substringAfterLast(',', "").trim().ifBlank { null }
                }
                // The when branches are tried in order, so this must stay above the generic "#"
                // branch.
                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    extGrpFallback = line.substringAfter(':').trim()
                }
                // Pending #EXTINF data survives these lines, so options placed between #EXTINF and
                // its URL keep the pairing intact.
                line.startsWith("#") || line.isBlank() -> {}
                else -> {
                    val entryName = name
                    if (entryName == null) {
                        skipped++
                    } else {
                        val resolvedGroup = group.ifBlank { extGrpFallback }
                        items.add(M3uItem(entryName, line, tvgId, logo, resolvedGroup))
                    }
                    // Runs whether or not an item was added, so each #EXTINF pairs with at most
                    // one URL.
                    reset()
                }
            }
        }

        return M3uPlaylist(items, headerEpgUrls, skipped)
    }

    /**
     * Matches only double-quoted values, so unquoted attributes are ignored.
     */
    private val ATTR_REGEX = Regex("""([\w-]+)="([^"]*)"""")

    private fun attributes(line: String): Map<String, String> {
        val map = HashMap<String, String>()
        for (m in ATTR_REGEX.findAll(line)) {
            // Keys are lowercased, so TVG-ID also matches. A repeated key keeps its last value.
            map[m.groupValues[1].lowercase()] = m.groupValues[2]
        }
        return map
    }
}
