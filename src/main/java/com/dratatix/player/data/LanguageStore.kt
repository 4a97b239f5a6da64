package com.dratatix.player.data

import android.content.Context

/**
 * Persists the app display language for this device in local preferences. Null means no
 * language has been stored yet, or the stored value is not a known [AppLanguage].
 */
object LanguageStore {
    private const val PREFS = "innova_device"
    private const val KEY_LANGUAGE = "app_language"

    fun get(context: Context): AppLanguage? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, null) ?: return null
        // valueOf throws on a name that is no longer a constant, so a renamed or removed language
        // reads back as null instead of crashing.
        return runCatching { AppLanguage.valueOf(raw) }.getOrNull()
    }

    /**
     * Stores the enum name, so renaming a constant loses the saved choice.
     */
    fun set(context: Context, language: AppLanguage) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANGUAGE, language.name).apply()
    }
}
