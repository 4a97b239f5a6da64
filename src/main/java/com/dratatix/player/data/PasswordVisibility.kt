package com.dratatix.player.data

import android.text.InputType

/**
 * Pure helpers for the password-visibility toggle.
 */
object PasswordVisibility {

    /** TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. */
    const val INPUT_TYPE_VISIBLE = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

    /** TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD. */
    const val INPUT_TYPE_HIDDEN = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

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
