package com.dratatix.player.data

/**
 * Pure routing decisions for first-run flows.
 */
object FirstRunRouting {
    /**
     * Only these two outcomes exist, and decide depends solely on hasLists.
     */
    enum class Destination { HOME, PLAYLISTS }

    /**
     * - When at least one playlist exists, Home is the target.
     * - Otherwise the user is routed to the playlists editor.
     */
    fun decide(hasLists: Boolean): Destination =
        if (hasLists) Destination.HOME else Destination.PLAYLISTS
}
