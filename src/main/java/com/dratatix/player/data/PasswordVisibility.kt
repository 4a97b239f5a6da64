package com.dratatix.player.data

/**
 * Pure helpers for the password-visibility toggle.
 */
object PasswordVisibility {

    /** TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. */
    const val INPUT_TYPE_VISIBLE = 145

    /** TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD. */
    const val INPUT_TYPE_HIDDEN = 129

    /** inputType to apply for the current visibility state. */
    fun inputType(visible: Boolean): Int = if (visible) INPUT_TYPE_VISIBLE else INPUT_TYPE_HIDDEN

    /** Flips the visibility state. */
    fun toggled(current: Boolean): Boolean = !current

    /** Style of a mode label: selected vs unselected. */
    enum class ModeStyle { SELECTED, UNSELECTED }

    /** Style for a mode label, depending on whether its mode is the selected one. */
    fun modeStyle(selected: Boolean): ModeStyle =
        if (selected) ModeStyle.SELECTED else ModeStyle.UNSELECTED
}
