/*
 * Keeps per-section view and sort choices in a private SharedPreferences file under the keys
 * "view_<kind>" and "sort_<kind>", where kind comes from the caller. Reads fall back to
 * VIEW_DEFAULT and SORT_SOURCE when nothing is stored. The setters store any string without
 * checking it against the constants.
 */
package com.dratatix.player.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-section view presentation preferences, stored locally.
 *
 *   viewMode: "default" | "list" | "grid"
 *   sortMode: "source" | "name" | "rating" | "year" | "number"
 */
object BrowsePrefs {

    const val VIEW_DEFAULT = "default"
    const val VIEW_LIST = "list"
    const val VIEW_GRID = "grid"

    const val SORT_SOURCE = "source"
    const val SORT_NAME = "name"
    const val SORT_RATING = "rating"
    const val SORT_YEAR = "year"
    const val SORT_NUMBER = "number"

    private const val PREFS = "innova_browse"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun viewMode(context: Context, kind: String): String =
        prefs(context).getString("view_$kind", VIEW_DEFAULT) ?: VIEW_DEFAULT

    fun setViewMode(context: Context, kind: String, mode: String) {
        // apply() updates the in-memory values at once and writes to disk asynchronously.
        prefs(context).edit().putString("view_$kind", mode).apply()
    }

    fun sortMode(context: Context, kind: String): String =
        prefs(context).getString("sort_$kind", SORT_SOURCE) ?: SORT_SOURCE

    fun setSortMode(context: Context, kind: String, mode: String) {
        prefs(context).edit().putString("sort_$kind", mode).apply()
    }
}
