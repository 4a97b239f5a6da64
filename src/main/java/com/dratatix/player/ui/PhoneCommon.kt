package com.dratatix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R

/** `dp` helper shared by the phone renderers. */
fun dp(activity: AppCompatActivity, value: Int): Int =
    (value * activity.resources.displayMetrics.density).toInt()

/**
 * Add a [RecyclerView] row to [container] preceded by a "section title …… See all" header.
 * [onSeeAll] null hides the link. Returns the RecyclerView so the caller can set its adapter.
 */
fun addRailHeader(
    activity: AppCompatActivity,
    container: LinearLayout,
    title: String,
    onSeeAll: (() -> Unit)?,
): RecyclerView {
    // attachToRoot is false so the header takes the container's layout params without being added
    // twice. It is added explicitly below.
    val header = LayoutInflater.from(activity)
        .inflate(R.layout.view_phone_rail_header, container, false) as LinearLayout
    val titleView = header.findViewById<TextView>(R.id.railTitle)
    val seeAll = header.findViewById<TextView>(R.id.railSeeAll)
    titleView.text = title
    if (onSeeAll != null) {
        seeAll.visibility = View.VISIBLE
        seeAll.setOnClickListener { onSeeAll() }
    } else {
        seeAll.visibility = View.GONE
    }
    container.addView(header)

    val rv = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // dp() truncates: 6 dp at density 2.625 is 15.75, which gives 15 px.
        setPadding(dp(activity, 16), 0, dp(activity, 6), 0)
        // Items scroll through the padded inset instead of being clipped at it.
        clipToPadding = false
        // The horizontal rail does not take part in nested scrolling with the enclosing scrolling
        // parent.
        isNestedScrollingEnabled = false
    }
    container.addView(rv)
    return rv
}
