package com.dratatix.player.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.dratatix.player.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hour-tick header for the guide canvas: draws an "HH:mm" label and a
 * small tick at every full hour inside the bound window.
 */
class GuideHoursView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_text_tertiary)
        textSize = 12f * resources.displayMetrics.scaledDensity
    }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_border)
        style = Paint.Style.FILL
    }
    private val density = resources.displayMetrics.density
    private val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    private var windowStart = 0L  // epoch seconds
    private var windowEnd = 0L

    /** Binds the visible window (epoch seconds) and redraws. */
    fun setWindow(windowStart: Long, windowEnd: Long) {
        this.windowStart = windowStart
        this.windowEnd = windowEnd
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An empty or inverted window, or an unmeasured view, draws nothing and avoids dividing by
        // zero.
        if (windowEnd <= windowStart || width == 0) return
        val total = (windowEnd - windowStart).toFloat()
        // The label baseline sits 10dp above the bottom, and the ticks fill the last 5dp.
        val y = height - 10f * density

        // Round up to the next full hour for the first tick.
        var hour = windowStart - windowStart % 3600L
        if (hour < windowStart) hour += 3600L
        while (hour < windowEnd) {
            // Example: a 3h window 900px wide puts a tick 1h after the start at x = 300.
            val x = ((hour - windowStart) / total) * width
            val label = hourFormat.format(Date(hour * 1000L))
            canvas.drawText(label, x + 4f * density, y, labelPaint)
            // Small vertical tick at the hour line
            canvas.drawRect(x, height - 5f * density, x + 1f * density, height.toFloat(), tickPaint)
            hour += 3600L
        }
    }
}
