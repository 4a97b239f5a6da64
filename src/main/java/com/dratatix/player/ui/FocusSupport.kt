package com.dratatix.player.ui

import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat

import com.dratatix.player.R

/**
 * Gives a focusable View a foreground focus ring plus a subtle
 * scale-up on focus: a foreground ring + a 150ms scale nudge.
 */
fun View.applyTvFocus() {
    // One drawable is shared by every focus change, and this replaces any focus listener set
    // earlier.
    val ring = ContextCompat.getDrawable(context, R.drawable.bg_focus_ring)
    setOnFocusChangeListener { v, hasFocus ->
        v.foreground = if (hasFocus) ring else null
        // Focus enlarges the view by 4%, and losing focus returns it to normal size.
        val s = if (hasFocus) 1.04f else 1f
        v.animate().scaleX(s).scaleY(s).setDuration(150).start()
    }
}
