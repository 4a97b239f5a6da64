package com.dratatix.player.data

/** User-facing app language, with its locale code. */
enum class AppLanguage(val localeCode: String) {
    /**
     * Codes are bare language tags with no region part.
     */
    EN("en"),
    ES("es"),
}
