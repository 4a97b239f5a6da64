/*
 * Groups parsed guide programs under normalized channel-name keys and returns the first non-empty
 * list among candidate keys.
 */
package com.dratatix.player.data

import java.util.Locale

/**
 * Parsed XMLTV guide keyed by a normalized channel-name key.
 */
data class XmltvGuide(
    val byKey: Map<String, List<EpgProgram>>,
    val channelCount: Int,
    val programCount: Int,
) {
    /**
     * Keys are tried in iteration order, so an ordered set decides which match wins.
     */
    fun programsFor(keys: Set<String>): List<EpgProgram> {
        for (key in keys) {
            val programs = byKey[key]
            if (!programs.isNullOrEmpty()) return programs
        }
        return emptyList()
    }

    companion object {
        val EMPTY = XmltvGuide(emptyMap(), 0, 0)

        /**
         * Example: "Canal+ HD" becomes "canal hd"; accented vowels and ñ are kept.
         */
        fun normalizeKey(raw: String): String =
            raw.lowercase(Locale.US)
                .replace(Regex("[^a-z0-9áéíóúñ ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
    }
}
