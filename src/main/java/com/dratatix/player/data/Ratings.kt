/*
 * Turns provider rating text into a one-decimal label, or null when there is nothing to show.
 */
package com.dratatix.player.data

import java.util.Locale

/** Provider rating text as shown on posters and detail screens. */
object Ratings {

    /**
     * The rating with one decimal, e.g. "7.456" gives "7.5" and "8,2" gives "8.2"; null when the
     * text is blank, not a number, or zero or below (nothing to show).
     */
    fun display(raw: String): String? {
        // A decimal comma is read as a dot before parsing.
        val value = raw.trim().replace(',', '.').toDoubleOrNull() ?: return null
        if (value <= 0.0) return null
        // Locale.US keeps the dot in the output.
        return String.format(Locale.US, "%.1f", value)
    }
}
