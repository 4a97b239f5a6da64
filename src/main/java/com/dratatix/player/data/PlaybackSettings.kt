package com.dratatix.player.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * Device-local playback preferences (buffer, languages, decoding, subtitle appearance and
 * other player options), persisted to SharedPreferences.
 */
object PlaybackSettings {

    /**
     * Renaming this file name or any KEY_ value below orphans the stored settings, and reads then
     * fall back to defaults.
     */
    private const val PREFS = "innova_playback"
    private const val KEY_BUFFER_SECONDS = "buffer_seconds"
    private const val KEY_AUDIO_LANGUAGE = "audio_language"
    private const val KEY_SUBTITLE_LANGUAGE = "subtitle_language"
    private const val KEY_DECODER_HW = "decoder_hw"
    private const val KEY_LIVE_AUTOPLAY = "live_autoplay"
    private const val KEY_TIME_FORMAT_24 = "time_format_24"
    private const val KEY_AUTO_START_APP = "auto_start_app"
    private const val KEY_USER_AGENT = "user_agent"
    private const val KEY_ASPECT_MODE = "aspect_mode"
    private const val KEY_SHOW_ARCHIVE_ICON = "show_archive_icon"

    // --- Subtitle appearance ---
    private const val KEY_SUBTITLE_ENABLED = "subtitle_enabled"
    private const val KEY_SUBTITLE_SIZE = "subtitle_size"
    private const val KEY_SUBTITLE_COLOR = "subtitle_color"
    private const val KEY_SUBTITLE_BG_COLOR = "subtitle_bg_color"
    private const val KEY_SUBTITLE_BG_ALPHA = "subtitle_bg_alpha"

    /** Video aspect (resize) modes. */
    const val ASPECT_FIT = "fit"
    const val ASPECT_FILL = "fill"
    const val ASPECT_ZOOM = "zoom"
    /**
     * These strings are what gets persisted, so changing one makes saved selections no longer
     * match it.
     */
    const val ASPECT_16_9 = "ar169"
    const val ASPECT_4_3 = "ar43"

    /**
     * 30 is also one of BUFFER_CHOICES_SECONDS.
     */
    const val DEFAULT_BUFFER_SECONDS = 30

    /** Buffer-length presets offered in the UI (seconds). */
    val BUFFER_CHOICES_SECONDS: List<Int> = listOf(15, 30, 60, 120)

    /** Buffer length in seconds. */
    fun bufferSeconds(context: Context): Int =
        prefs(context).getInt(KEY_BUFFER_SECONDS, DEFAULT_BUFFER_SECONDS)

    /**
     * Any value is stored as given; it is not checked against BUFFER_CHOICES_SECONDS.
     */
    fun setBufferSeconds(context: Context, seconds: Int) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following read sees the new value.
        prefs(context).edit().putInt(KEY_BUFFER_SECONDS, seconds).apply()
    }

    /** Preferred audio language; "" = no preference. */
    fun audioLanguage(context: Context): String =
        prefs(context).getString(KEY_AUDIO_LANGUAGE, "") ?: ""

    fun setAudioLanguage(context: Context, language: String) {
        // Trimmed so a whitespace-only entry is stored as "", meaning no preference.
        prefs(context).edit().putString(KEY_AUDIO_LANGUAGE, language.trim()).apply()
    }

    /** Preferred subtitle language; "" = no preference. */
    fun subtitleLanguage(context: Context): String =
        prefs(context).getString(KEY_SUBTITLE_LANGUAGE, "") ?: ""

    fun setSubtitleLanguage(context: Context, language: String) {
        prefs(context).edit().putString(KEY_SUBTITLE_LANGUAGE, language.trim()).apply()
    }

    /** Hardware decoding preference. Default true. */
    fun decoderHw(context: Context): Boolean = prefs(context).getBoolean(KEY_DECODER_HW, true)

    fun setDecoderHw(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_DECODER_HW, value).apply()
    }

    /** Live TV autoplay. Default on. */
    fun liveAutoplay(context: Context): Boolean = prefs(context).getBoolean(KEY_LIVE_AUTOPLAY, true)

    fun setLiveAutoplay(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_LIVE_AUTOPLAY, value).apply()
    }

    /** Whether the archive icon is shown. Default on. */
    fun showArchiveIcon(context: Context): Boolean = prefs(context).getBoolean(KEY_SHOW_ARCHIVE_ICON, true)

    fun setShowArchiveIcon(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_ARCHIVE_ICON, value).apply()
    }

    /** Time format: true = 24h, false = 12h. Default 12h. */
    fun timeFormat24(context: Context): Boolean = prefs(context).getBoolean(KEY_TIME_FORMAT_24, false)

    fun setTimeFormat24(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_TIME_FORMAT_24, value).apply()
    }

    /** Launch the app at device start. Default off. */
    fun autoStartApp(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_START_APP, false)

    fun setAutoStartApp(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_START_APP, value).apply()
    }

    /**
     * Video aspect (resize) mode: one of the ASPECT_* values. Default [ASPECT_FIT].
     */
    fun aspectMode(context: Context): String =
        prefs(context).getString(KEY_ASPECT_MODE, ASPECT_FIT) ?: ASPECT_FIT

    /**
     * The mode is not validated; aspectMode returns whatever string was stored.
     */
    fun setAspectMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_ASPECT_MODE, mode).apply()
    }

    /** Custom User-Agent; "" when unset. */
    fun userAgent(context: Context): String =
        prefs(context).getString(KEY_USER_AGENT, "") ?: ""

    /**
     * Trimmed, so a blank entry reads back as "", the unset value.
     */
    fun setUserAgent(context: Context, value: String) {
        prefs(context).edit().putString(KEY_USER_AGENT, value.trim()).apply()
    }

    /** Subtitles on by default. Default true. */
    fun subtitleEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_SUBTITLE_ENABLED, true)

    fun setSubtitleEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SUBTITLE_ENABLED, value).apply()
    }

    // --- Subtitle appearance ---

    /** Text size. Default 40. */
    fun subtitleSize(context: Context): Int = prefs(context).getInt(KEY_SUBTITLE_SIZE, 40)
    /**
     * No range is enforced on the size; any Int is stored.
     */
    fun setSubtitleSize(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_SUBTITLE_SIZE, value).apply()
    }

    /** Text color ARGB. Default opaque WHITE (0xFFFFFFFF). */
    fun subtitleColor(context: Context): Int = prefs(context).getInt(KEY_SUBTITLE_COLOR, Color.WHITE)
    fun setSubtitleColor(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_SUBTITLE_COLOR, value).apply()
    }

    /** Background color ARGB (alpha kept separately in [subtitleBgAlpha]). Default 0 (black, no alpha). */
    fun subtitleBgColor(context: Context): Int = prefs(context).getInt(KEY_SUBTITLE_BG_COLOR, Color.BLACK and 0x00FFFFFF)
    fun setSubtitleBgColor(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_SUBTITLE_BG_COLOR, value).apply()
    }

    /** Background alpha, clamped to 0..255. Default 0 (transparent). */
    fun subtitleBgAlpha(context: Context): Int =
        prefs(context).getInt(KEY_SUBTITLE_BG_ALPHA, 0).coerceIn(0, 255)
    /**
     * Clamped on write as well as on read: 300 is stored as 255, and -5 as 0.
     */
    fun setSubtitleBgAlpha(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_SUBTITLE_BG_ALPHA, value.coerceIn(0, 255)).apply()
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app; every getter and setter goes through
     * this one file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
