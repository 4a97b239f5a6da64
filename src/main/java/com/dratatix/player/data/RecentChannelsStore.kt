/*
 * Reads and clears the live-channel history that WatchProgress keeps under KIND_LIVE. It maps each
 * record's id, title and imageUrl into an Entry and stores nothing itself.
 */
package com.dratatix.player.data

import android.content.Context

/** Recently played live channels, newest first: the live history that [WatchProgress] keeps. */
object RecentChannelsStore {

    data class Entry(val id: Long, val name: String, val iconUrl: String)

    fun all(context: Context): List<Entry> =
        WatchProgress.recent(context, WatchProgress.KIND_LIVE).map { Entry(it.id, it.title, it.imageUrl) }

    fun clear(context: Context) = WatchProgress.clearHistory(context, WatchProgress.KIND_LIVE)
}
