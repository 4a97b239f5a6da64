package com.dratatix.player.ui

import android.widget.EditText
import android.widget.ImageButton
import com.dratatix.player.R
import com.dratatix.player.data.PasswordVisibility

/**
 * Wires a [PasswordVisibility] reveal toggle to a password [EditText] and an eye [ImageButton]:
 * tapping the button flips the field between masked and plain text (moving the cursor to the end)
 * and swaps the eye/eye-off glyph. The state is local to the toggled field.
 */
object PasswordToggle {

    fun attach(field: EditText, button: ImageButton) {
        // Each attach call captures its own flag in the closures below, so two password fields
        // never share reveal state.
        var visible = false

        fun render() {
            field.inputType = PasswordVisibility.inputType(visible)
            field.setSelection(field.text?.length ?: 0) // keep the cursor at the end after retype
            button.setImageResource(if (visible) R.drawable.ic_eye_off else R.drawable.ic_eye)
            button.contentDescription =
                button.context.getString(if (visible) R.string.action_hide else R.string.action_show)
        }

        // Paint the masked state once before any tap so the field type and the glyph agree from
        // the start.
        render()
        button.setOnClickListener {
            visible = PasswordVisibility.toggled(visible)
            render()
        }
    }
}
