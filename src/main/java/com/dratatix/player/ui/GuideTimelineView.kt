package com.dratatix.player.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.dratatix.player.R
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.Timeshift

/**
 * Horizontal canvas that paints program blocks for the guide.
 *
 * X position maps linearly from program time:
 * x = (start - windowStart) / (windowEnd - windowStart) * canvasWidth.
 *
 * Visual model:
 *   · Track: rounded pill on surface-1
 *   · Plain blocks: surface-2 fill + border stroke
 *   · Current block: accent fill + on-accent text
 *   · Archive (playable catchup) blocks: surface-3 fill + accent stroke
 *   · Current-time indicator: 2dp vertical bar at "now"
 */
class GuideTimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_surface_1); style = Paint.Style.FILL
    }
    private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_surface_2); style = Paint.Style.FILL
    }
    private val blockStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_border); style = Paint.Style.STROKE
        strokeWidth = 1f * resources.displayMetrics.density
    }
    private val currentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_accent); style = Paint.Style.FILL
    }
    /** Archive (catchup) programs — visibly distinct from current ones and from plain blocks. */
    private val archivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_surface_3); style = Paint.Style.FILL
    }
    private val archiveStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_accent); style = Paint.Style.STROKE
        strokeWidth = 1.5f * resources.displayMetrics.density
    }
    private val nowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_live); style = Paint.Style.FILL
    }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_text_primary); textSize = 13f * resources.displayMetrics.scaledDensity
    }
    private val currentTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.innova_on_accent); textSize = 13f * resources.displayMetrics.scaledDensity
    }
    private val density = resources.displayMetrics.density

    private var programs: List<EpgProgram> = emptyList()
    private var windowStart = 0L  // epoch seconds
    private var windowEnd = 0L
    private var nowSec = 0L
    private var archiveDays = 0

    /**
     * Bind data. [windowStart] / [windowEnd] are the visible window in epoch
     * seconds. Programs are clipped to the window; those entirely outside it
     * are skipped.
     */
    fun setData(programs: List<EpgProgram>, windowStart: Long, windowEnd: Long, nowEpochSeconds: Long, archiveDays: Int = 0) {
        this.programs = programs
        this.windowStart = windowStart
        this.windowEnd = windowEnd
        this.nowSec = nowEpochSeconds
        this.archiveDays = archiveDays
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An empty or inverted window, or a zero-sized view, draws nothing and avoids dividing by
        // zero.
        if (windowEnd <= windowStart || width == 0 || height == 0) return
        val total = (windowEnd - windowStart).toFloat()
        val pillTop = 5f * density
        val pillBottom = height - 5f * density
        val pillRadius = 6f * density
        val gap = 1f * density

        // Background track
        canvas.drawRoundRect(gap, pillTop, width - gap, pillBottom, pillRadius, pillRadius, trackPaint)

        programs.forEach { p ->
            val s = maxOf(p.startEpochSeconds, windowStart)
            val e = minOf(p.stopEpochSeconds, windowEnd)
            // A program wholly outside the window ends up with e <= s here.
            if (e <= s) return@forEach
            // Because the times are clipped, left and right stay within 0..width.
            val left = ((s - windowStart) / total) * width
            val right = ((e - windowStart) / total) * width
            // Blocks narrower than 2dp get neither a fill nor a title.
            if (right - left < 2f * density) return@forEach  // skip slivers

            val isCurrent = p.covers(nowSec)
            // Past programs still inside the archive window are shown as catchup blocks.
            val isArchive = !isCurrent && Timeshift.isPlayable(p.startEpochSeconds, p.stopEpochSeconds, nowSec, archiveDays)
            when {
                isCurrent -> canvas.drawRoundRect(left + gap, pillTop, right - gap, pillBottom, pillRadius, pillRadius, currentPaint)
                isArchive -> {
                    canvas.drawRoundRect(left + gap, pillTop, right - gap, pillBottom, pillRadius, pillRadius, archivePaint)
                    // The stroke is drawn after the fill on the same rect so the outline stays
                    // visible.
                    canvas.drawRoundRect(left + gap, pillTop, right - gap, pillBottom, pillRadius, pillRadius, archiveStrokePaint)
                }
                else -> {
                    canvas.drawRoundRect(left + gap, pillTop, right - gap, pillBottom, pillRadius, pillRadius, blockPaint)
                    canvas.drawRoundRect(left + gap, pillTop, right - gap, pillBottom, pillRadius, pillRadius, blockStrokePaint)
                }
            }

            // Title text — clipped to block width minus padding.
            val pad = 8f * density
            val maxW = (right - left) - pad * 2
            // A title needs more than 28dp of inner width, which means a block wider than 44dp.
            if (maxW > 28f * density && p.title.isNotBlank()) {
                val paint = if (isCurrent) currentTextPaint else textPaint
                val clipped = TextUtils.ellipsize(p.title, paint, maxW, TextUtils.TruncateAt.END)
                // Ascent is negative, so subtracting half of (ascent + descent) centers the glyphs
                // vertically on the pill.
                val textY = (pillTop + pillBottom) / 2f - (paint.descent() + paint.ascent()) / 2f
                canvas.drawText(clipped, 0, clipped.length, left + pad, textY, paint)
            }
        }

        // Current-time indicator — 2dp bar at "now".
        if (windowStart <= nowSec && nowSec <= windowEnd) {
            val x = ((nowSec - windowStart) / total) * width
            // The bar spans the full view height, not just the pill, at 1dp on each side of x.
            canvas.drawRect(x - 1f * density, 0f, x + 1f * density, height.toFloat(), nowPaint)
        }
    }
}
