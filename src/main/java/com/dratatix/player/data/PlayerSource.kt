/*
 * Models the two kinds of saved source under one sealed type, so callers can switch over Xtream
 * and M3u exhaustively; both expose id and name.
 */
package com.dratatix.player.data

/**
 * One saved playlist: an Xtream login or an M3U URL. As data classes, toString, equals and copy
 * include the Xtream password.
 */
sealed class PlayerSource {
    abstract val id: String
    abstract val name: String

    data class Xtream(
        override val id: String,
        override val name: String,
        val server: String,
        val username: String,
        val password: String,
    ) : PlayerSource() {
        /**
         * Passes name, server, username and password to XtreamSource in that order; id is not
         * carried over.
         */
        fun toXtreamSource(): XtreamSource = XtreamSource(name, server, username, password)
    }

    /** [epgUrls] are the user's own guide URLs; [mainlyAudio] marks a radio-style list. */
    data class M3u(
        override val id: String,
        override val name: String,
        val url: String,
        val epgUrls: List<String>,
        val mainlyAudio: Boolean,
    ) : PlayerSource()
}
