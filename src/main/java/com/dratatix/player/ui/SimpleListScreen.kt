/*
 * Turns an activity into a titled list screen. The constructor inflates the layout and sets it as
 * the activity's content, replacing what was shown, then fills in the title and an optional
 * subtitle. Callers add tiles with row, empty the list with clearRows, show or hide a message
 * line, and call focusFirst after adding rows.
 */
package com.dratatix.player.ui

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dratatix.player.databinding.ActivitySimpleListBinding
import com.dratatix.player.databinding.ItemRailBinding

/**
 * Small shared "titled list" screen. Each screen adds rows as focusable tiles.
 */
class SimpleListScreen(
    private val activity: AppCompatActivity,
    titleRes: Int,
    subtitleRes: Int? = null,
) {
    /**
     * Property initializers run before the init block, so the binding exists by the time init uses
     * it.
     */
    val binding = ActivitySimpleListBinding.inflate(activity.layoutInflater)

    val container: LinearLayout get() = binding.simpleContainer

    init {
        activity.setContentView(binding.root)
        binding.simpleTitle.setText(titleRes)
        // The subtitle is made visible only when a resource id is passed.
        subtitleRes?.let {
            binding.simpleSubtitle.setText(it)
            binding.simpleSubtitle.visibility = android.view.View.VISIBLE
        }
    }

    /** Adds a focusable row tile with text. */
    fun row(text: String, onClick: (() -> Unit)? = null): TextView {
        // Inflated without attaching, so the container's layout params apply and addView below
        // adds the tile exactly once.
        val item =
            ItemRailBinding.inflate(
                LayoutInflater.from(activity),
                binding.simpleContainer,
                false,
            )
        val tv = item.root
        tv.text = text
        tv.applyTvFocus()
        // Without onClick, no click listener is set on the tile.
        if (onClick != null) {
            tv.setOnClickListener { onClick() }
        }
        binding.simpleContainer.addView(tv)
        return tv
    }

    fun clearRows() = binding.simpleContainer.removeAllViews()

    /**
     * Null or blank text hides the message line.
     */
    fun message(text: String?) {
        if (text.isNullOrBlank()) {
            binding.simpleMessage.visibility = android.view.View.GONE
        } else {
            binding.simpleMessage.text = text
            binding.simpleMessage.visibility = android.view.View.VISIBLE
        }
    }

    /** Requests initial focus on the first row for immediate D-pad navigation. */
    fun focusFirst() {
        // getChildAt returns null when there are no rows, so on an empty list this does nothing.
        binding.simpleContainer.getChildAt(0)?.requestFocus()
    }
}
