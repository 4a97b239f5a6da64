/*
 * Carries track-selection settings; build turns raw preferences and display pixels into one, with
 * the viewport always marked as the physical display and video size left uncapped.
 */
package com.dratatix.player.data

data class TrackParamsSpec(
    val audioLanguage: String?,
    val textLanguage: String?,
    val textDisabled: Boolean,
    val viewportIsPhysicalDisplay: Boolean,
    val viewportWidth: Int,
    val viewportHeight: Int,
    val maxVideoWidth: Int,
    val maxVideoHeight: Int,
) {
    companion object {
        const val MAX_VIDEO_SIZE = Int.MAX_VALUE

        fun build(
            audioLanguagePref: String,
            textLanguagePref: String,
            textDisabledPref: Boolean,
            displayWidthPx: Int,
            displayHeightPx: Int,
        ): TrackParamsSpec {
            // Blank or whitespace-only preferences become null, so no language is requested rather
            // than an empty one.
            val audio = audioLanguagePref.takeIf { it.isNotBlank() }
            val text = textLanguagePref.takeIf { it.isNotBlank() }
            // Zero or negative display sizes clamp to 1; for example, 0x1080 becomes 1x1080.
            val w = displayWidthPx.coerceAtLeast(1)
            val h = displayHeightPx.coerceAtLeast(1)
            return TrackParamsSpec(
                audioLanguage = audio,
                textLanguage = text,
                textDisabled = textDisabledPref,
                viewportIsPhysicalDisplay = true,
                viewportWidth = w,
                viewportHeight = h,
                maxVideoWidth = MAX_VIDEO_SIZE,
                maxVideoHeight = MAX_VIDEO_SIZE,
            )
        }
    }
}
