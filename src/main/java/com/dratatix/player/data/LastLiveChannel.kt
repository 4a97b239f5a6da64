package com.dratatix.player.data

import android.content.Context

/**
 * Persists the last watched Live stream + its category in local preferences.
 */
object LastLiveChannel {
    private const val PREFS = "innova_last_live"

    private const val KEY_STREAM = "stream_id"
    private const val KEY_CATEGORY = "category_id"

    data class Last(val streamId: Long, val categoryId: String)

    /** Record the most-recently played live stream + the category it belongs to. Non-positive ids are ignored. */
    fun record(context: Context, streamId: Long, categoryId: String) {
        /**
         * Keeps the "no record" sentinel unambiguous, since last() treats any id of zero or below
         * as absent.
         */
        if (streamId <= 0) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_STREAM, streamId).putString(KEY_CATEGORY, categoryId).apply()
    }

    /** The last watched stream+category, or null if none was recorded. */
    fun last(context: Context): Last? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getLong(KEY_STREAM, -1L)
        // The -1 default and any non-positive id both mean nothing was recorded.
        if (id <= 0) return null
        // The category may come back empty while the stream id is still valid.
        return Last(id, prefs.getString(KEY_CATEGORY, "") ?: "")
    }
}
