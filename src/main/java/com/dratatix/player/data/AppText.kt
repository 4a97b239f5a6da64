package com.dratatix.player.data

import kotlin.text.Regex

/** UI text-format helpers. Names may contain embedded line breaks, tabs, or other control
 *  characters, so user-facing text is normalized to a single clean line. */
object AppText {
    /**
     * The explicit range adds control characters such as NUL and DEL, which \s alone does not
     * match.
     */
    private val CONTROL_RUN = Regex("[\\s\\u0000-\\u001F\\u007F]+")

    /** Collapses all whitespace/control-character runs to a single space and trims the ends.
     *  Null or blank input yields an empty string. */
    fun uiText(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // Example: "A\n\tB " becomes "A B". Runs inside the text become one space, and the ends
        // are trimmed.
        return raw.replace(CONTROL_RUN, " ").trim()
    }
}
