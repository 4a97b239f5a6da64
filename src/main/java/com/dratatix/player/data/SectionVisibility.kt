/*
 * Keeps one set of hidden category names per section, each under its own preferences key.
 * setHidden replaces the whole set, so callers read it, change it and write it back.
 */
package com.dratatix.player.data

import android.content.Context

/**
 * Category names the user hid, per section ("live", "vod", "series"), kept in local preferences.
 * Callers store and compare lowercase names.
 */
object SectionVisibility {
    private const val PREFS = "innova_section_visibility"

    /**
     * e.g. section "vod" uses the key "hidden_vod".
     */
    private fun key(section: String) = "hidden_$section"

    fun hiddenNames(context: Context, section: String): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(key(section), null)?.toSet() ?: emptySet()

    /** Replaces the whole hidden set of [section]; a copy is stored. */
    fun setHidden(context: Context, section: String, names: Set<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(key(section), names.toSet()).apply()
    }
}
