package com.dratatix.player.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Tracks which server playlist ids have already been applied.
 * Stored as a string set under key "applied_ids" in SharedPreferences.
 */
object WebPickupStore {
    private const val PREFS = "innova_web_pickup"
    private const val KEY_APPLIED = "applied_ids"

    fun appliedIds(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_APPLIED, emptySet())?.toSet() ?: emptySet()

    fun markApplied(context: Context, serverPlaylistId: String) {
        if (serverPlaylistId.isBlank()) return
        // The plus operator builds a new set, so the edit stores a fresh instance.
        val updated = appliedIds(context) + serverPlaylistId
        prefs(context).edit().putStringSet(KEY_APPLIED, updated).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
