/*
 * Builds a playback settings screen as a list of rows on a SimpleListScreen, where each label
 * shows a value read from PlaybackSettings and each click opens a dialog for that setting. Every
 * dialog edits only local state until the user confirms; then it writes to PlaybackSettings and
 * calls build(), which clears the list and re-adds every row from the stored values. The slider
 * dialogs map any integer range onto a zero-based SeekBar. The two colour palettes are shared by
 * colorName, chooseColor and refreshPreview.
 */
package com.dratatix.player.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dratatix.player.R
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.databinding.ItemRbCheckRowBinding

/**
 * Settings → Playback:
 * - Imposta Decoder (hardware / software)
 * - Imposta Buffer
 * - Imposta Lingua Audio
 * - Imposta Lingua Sottotitoli
 * - Imposta Sottotitoli: enabled, size, text colour, background colour and opacity
 *
 * Language rows open single-choice pickers; the subtitle group opens slider
 * and colour dialogs.
 */
class PlaybackSettingsActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context is handed to super here, before onCreate runs, so that later
        // getString calls resolve through it.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    /**
     * Assigned in onCreate before build() runs. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var screen: SimpleListScreen

    /** Curated palette offered when picking a colour (ARGB + name). */
    private val textPalette = listOf(
        Color.WHITE to R.string.rb_d_color_white,
        Color.BLACK to R.string.rb_d_color_black,
        Color.RED to R.string.rb_d_color_red,
        Color.GREEN to R.string.rb_d_color_green,
        Color.BLUE to R.string.rb_d_color_blue,
        Color.YELLOW to R.string.rb_d_color_yellow,
        Color.CYAN to R.string.rb_d_color_cyan,
        Color.MAGENTA to R.string.rb_d_color_magenta,
        Color.rgb(0xFF, 0x8C, 0x00) to R.string.rb_d_color_orange,
        Color.GRAY to R.string.rb_d_color_gray,
        Color.rgb(0x00, 0xBB, 0x36) to R.string.rb_d_color_brand,
    )
    /**
     * The background palette is the text palette plus a transparent entry at the end, so it has
     * one more swatch. Both palettes start with white, which chooseColor uses as the fallback
     * selection.
     */
    private val bgPalette = textPalette + (Color.TRANSPARENT to R.string.rb_d_color_transparent)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        // The screen must exist before build() adds rows, and focusFirst() runs last so it has
        // rows to focus.
        screen = SimpleListScreen(this, R.string.settings_playback, R.string.playback_hint)
        build()
        screen.focusFirst()
    }

    private fun build() {
        // Clearing first lets every save handler call build() again to redraw the labels without
        // stacking duplicate rows.
        screen.clearRows()

        // 1) Imposta Decoder
        val decLabel = getString(R.string.rb_d_decoder)
        val decValue = getString(if (PlaybackSettings.decoderHw(this)) R.string.rb_d_decoder_hw else R.string.rb_d_decoder_sw)
        screen.row("$decLabel: $decValue") { chooseDecoder() }

        // 2) Imposta Buffer
        screen.row("${getString(R.string.playback_buffer)}: ${getString(R.string.playback_buffer_value, PlaybackSettings.bufferSeconds(this))}") {
            chooseBuffer()
        }

        // 3) Imposta Lingua Audio
        screen.row("${getString(R.string.playback_audio_language)}: ${languageLabel(PlaybackSettings.audioLanguage(this))}") {
            chooseLanguage(audio = true)
        }

        // 4) Imposta Lingua Sottotitoli
        screen.row("${getString(R.string.playback_subtitle_language)}: ${languageLabel(PlaybackSettings.subtitleLanguage(this))}") {
            chooseLanguage(audio = false)
        }

        // 5) Imposta Sottotitoli (group)
        addHeader(getString(R.string.rb_d_sub_header))
        screen.row("${getString(R.string.rb_d_sub_enabled)}: ${onOff(PlaybackSettings.subtitleEnabled(this))}") {
            // This toggles the stored flag directly, with no dialog, and then rebuilds so the
            // on/off label matches.
            PlaybackSettings.setSubtitleEnabled(this, !PlaybackSettings.subtitleEnabled(this))
            build()
        }
        screen.row("${getString(R.string.rb_d_sub_size)}: ${PlaybackSettings.subtitleSize(this)}") {
            chooseSubtitleSize()
        }
        screen.row("${getString(R.string.rb_d_sub_text_color)}: ${colorName(textPalette, PlaybackSettings.subtitleColor(this))}") {
            chooseColor(forText = true)
        }
        screen.row("${getString(R.string.rb_d_sub_bg_color)}: ${colorName(bgPalette, PlaybackSettings.subtitleBgColor(this))}") {
            chooseColor(forText = false)
        }
        // The alpha is shown as its raw 0..255 channel value, the same range the slider edits.
        screen.row("${getString(R.string.rb_d_sub_bg_alpha)}: ${PlaybackSettings.subtitleBgAlpha(this)} / 255") {
            chooseSubtitleBgAlpha()
        }
    }

    private fun addHeader(text: String) {
        screen.container.addView(TextView(this).apply {
            this.text = text
            setTextColor(ContextCompat.getColor(context, R.color.innova_accent))
            textSize = 20f
            // Layout margins are given in pixels, so 24 and 8 are not scaled by screen density.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 24; bottomMargin = 8 }
        })
    }

    private fun onOff(value: Boolean): String =
        getString(if (value) R.string.rb_d_on else R.string.rb_d_off)

    /**
     * Any code other than "es" or "en", including the empty code used for automatic, shows the
     * automatic label.
     */
    private fun languageLabel(code: String): String = when (code) {
        "es" -> getString(R.string.language_spanish)
        "en" -> getString(R.string.language_english)
        else -> getString(R.string.language_auto)
    }

    private fun colorName(palette: List<Pair<Int, Int>>, color: Int): String {
        // The alpha is dropped before comparing, so a background saved with alpha applied still
        // matches its palette entry. For example, 0x80FF0000 becomes 0xFFFF0000, which equals
        // Color.RED and gives the red name.
        val opaque = Color.rgb(Color.red(color), Color.green(color), Color.blue(color))
        val match = palette.firstOrNull { (c, _) ->
            if (c == Color.TRANSPARENT) color == Color.TRANSPARENT
            else Color.rgb(Color.red(c), Color.green(c), Color.blue(c)) == opaque
        }
        // With no match, the low 24 bits are shown as hex, so 0xFF123456 displays as "#123456".
        return match?.let { getString(it.second) } ?: String.format("#%06X", 0xFFFFFF and color)
    }

    // --- Decoder ---

    private fun chooseDecoder() {
        // This is a local copy that the rows edit. It is written only when Save is pressed, so
        // Cancel leaves the stored decoder unchanged.
        var hw = PlaybackSettings.decoderHw(this)
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val hwRow = ItemRbCheckRowBinding.inflate(LayoutInflater.from(this), view, false).apply {
            rbCheckText.text = getString(R.string.rb_d_decoder_hw)
        }
        val swRow = ItemRbCheckRowBinding.inflate(LayoutInflater.from(this), view, false).apply {
            rbCheckText.text = getString(R.string.rb_d_decoder_sw)
        }
        // This keeps the two checkboxes mutually exclusive by deriving both from the single hw
        // flag.
        fun refresh() {
            hwRow.rbCheckBox.isChecked = hw
            swRow.rbCheckBox.isChecked = !hw
        }
        hwRow.root.applyTvFocus()
        swRow.root.applyTvFocus()
        hwRow.root.setOnClickListener { hw = true; refresh() }
        swRow.root.setOnClickListener { hw = false; refresh() }
        // Called once before the dialog is shown, so the checkboxes start from the stored value.
        refresh()
        view.addView(hwRow.root)
        view.addView(swRow.root)

        AlertDialog.Builder(this)
            .setTitle(R.string.rb_d_decoder)
            .setView(view)
            .setPositiveButton(R.string.action_save) { _, _ ->
                PlaybackSettings.setDecoderHw(this, hw); build()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    // --- Buffer / size / alpha: slider dialogs ---

    private fun chooseBuffer() {
        // The buffer range is 5..120 seconds. Out-of-range stored values are clamped by
        // sliderDialog.
        sliderDialog(
            title = getString(R.string.playback_buffer),
            min = 5,
            max = 120,
            current = PlaybackSettings.bufferSeconds(this),
            format = { getString(R.string.rb_d_buffer_value_live, it) },
            onSave = { PlaybackSettings.setBufferSeconds(this, it); build() }
        )
    }

    private fun chooseSubtitleSize() {
        sliderDialog(
            title = getString(R.string.rb_d_sub_size),
            min = 10,
            max = 80,
            current = PlaybackSettings.subtitleSize(this),
            format = { it.toString() },
            onSave = { PlaybackSettings.setSubtitleSize(this, it); build() }
        )
    }

    private fun chooseSubtitleBgAlpha() {
        sliderDialog(
            title = getString(R.string.rb_d_sub_bg_alpha),
            min = 0, max = 255,
            current = PlaybackSettings.subtitleBgAlpha(this),
            format = { "$it / 255" },
            onSave = { PlaybackSettings.setSubtitleBgAlpha(this, it); build() }
        )
    }

    /** Slider over [min, max]; the bar's progress is offset by [min]. */
    private fun sliderDialog(
        title: String,
        min: Int,
        max: Int,
        current: Int,
        format: (Int) -> String,
        onSave: (Int) -> Unit
    ) {
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val valueLabel = TextView(this).apply {
            // The label is set here because the change listener is attached only after the initial
            // progress is assigned, so it would not fire for the starting value.
            text = format(current.coerceIn(min, max))
            setTextColor(ContextCompat.getColor(context, R.color.innova_text_primary))
            textSize = 20f
        }
        val seekBar = SeekBar(this).apply {
            // The SeekBar counts from 0, so the range is shifted by min. For the buffer (5..120),
            // the bar max is 115 and a stored 30 gives progress 25.
            this.max = max - min
            // Values outside the range are clamped first. A stored 200 for the buffer becomes 120,
            // which gives progress 115.
            progress = current.coerceIn(min, max) - min
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16 }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This converts back to the real value on every progress change. Buffer progress
                // 25 shows 30.
                valueLabel.text = format(min + progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {}

            override fun onStopTrackingTouch(bar: SeekBar?) {}
        })
        view.addView(valueLabel)
        view.addView(seekBar)

        // Save returns progress plus min, so the buffer example reports 25 + 5 = 30. Cancel calls
        // nothing.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(R.string.action_save) { _, _ -> onSave(seekBar.progress + min) }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    // --- Language pickers ---

    private fun chooseLanguage(audio: Boolean) {
        // Codes and names are parallel by index, and the empty code means automatic.
        val codes = listOf("", "es", "en")
        val names = arrayOf<CharSequence>(
            getString(R.string.language_auto),
            getString(R.string.language_spanish),
            getString(R.string.language_english)
        )
        val current = if (audio) PlaybackSettings.audioLanguage(this) else PlaybackSettings.subtitleLanguage(this)
        // A stored code that is not in the list gives indexOf -1, which is raised to 0 so
        // Automatic is preselected. Tapping an item saves at once and closes the dialog, with no
        // Save button needed.
        AlertDialog.Builder(this)
            .setTitle(if (audio) R.string.playback_audio_language else R.string.playback_subtitle_language)
            .setSingleChoiceItems(names, codes.indexOf(current).coerceAtLeast(0)) { dialog, which ->
                if (audio) PlaybackSettings.setAudioLanguage(this, codes[which])
                else PlaybackSettings.setSubtitleLanguage(this, codes[which])
                dialog.dismiss()
                build()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    // --- Colours: palette picker with preview ---

    private fun chooseColor(forText: Boolean) {
        val palette = if (forText) textPalette else bgPalette
        val current = if (forText) PlaybackSettings.subtitleColor(this) else PlaybackSettings.subtitleBgColor(this)
        // Backgrounds are stored with alpha, so the alpha is stripped to compare against the
        // palette's opaque entries. Transparent (0) is kept as is. Text colours are compared
        // unchanged.
        var selected = if (!forText && current != Color.TRANSPARENT)
            Color.rgb(Color.red(current), Color.green(current), Color.blue(current)) else current
        // A stored colour that is not in the palette preselects the first entry, white, so one
        // swatch is always the selection.
        if (palette.none { it.first == selected }) selected = palette.first().first

        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val nameView = TextView(this).apply {
            text = colorName(palette, selected)
            setTextColor(ContextCompat.getColor(context, R.color.innova_text_primary))
            textSize = 18f
        }
        val preview = TextView(this).apply {
            text = getString(R.string.rb_d_sub_preview)
            // The preview size is kept within 12..32 sp, so a stored size of 80 still fits in the
            // dialog.
            textSize = PlaybackSettings.subtitleSize(this@PlaybackSettingsActivity).coerceIn(12, 32).toFloat()
            setPadding(24, 24, 24, 24)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16 }
        }
        val grid = GridLayout(this).apply {
            columnCount = 4
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16 }
        }
        // This converts dp to pixels. At density 2.0 a swatch is 112 px with 12 px margins.
        val dp = resources.displayMetrics.density
        val swatchSize = (56 * dp).toInt()
        val margin = (6 * dp).toInt()
        palette.forEach { (color, _) ->
            val swatch = View(this).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = swatchSize; height = swatchSize
                    setMargins(margin, margin, margin, margin)
                }
                // The transparent entry is painted dark grey so its swatch stays visible and
                // clickable.
                setBackgroundColor(if (color == Color.TRANSPARENT) Color.DKGRAY else color)
                isFocusable = true
                applyTvFocus()
                setOnClickListener {
                    // Only the local selection changes here. Nothing is stored until Save.
                    selected = color
                    refreshPreview(forText, selected, preview, nameView, palette)
                }
            }
            grid.addView(swatch)
        }
        view.addView(nameView)
        view.addView(grid)
        view.addView(preview)
        // This initial call makes the preview and name reflect the preselected colour before any
        // swatch is clicked.
        refreshPreview(forText, selected, preview, nameView, palette)

        AlertDialog.Builder(this)
            .setTitle(if (forText) R.string.rb_d_sub_text_color else R.string.rb_d_sub_bg_color)
            .setView(view)
            .setPositiveButton(R.string.action_save) { _, _ ->
                if (forText) PlaybackSettings.setSubtitleColor(this, selected)
                else {
                    // Palette holds RGB only; apply the current background alpha.
                    val a = PlaybackSettings.subtitleBgAlpha(this)
                    // Transparent stays 0 whatever the alpha setting. Otherwise the stored alpha
                    // is applied, so red with alpha 128 is saved as 0x80FF0000.
                    val argb = if (selected == Color.TRANSPARENT) Color.TRANSPARENT
                    else Color.argb(a, Color.red(selected), Color.green(selected), Color.blue(selected))
                    PlaybackSettings.setSubtitleBgColor(this, argb)
                }
                build()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun refreshPreview(
        forText: Boolean,
        selected: Int,
        preview: TextView,
        nameView: TextView,
        palette: List<Pair<Int, Int>>
    ) {
        // The candidate colour is previewed against the other colour as currently stored: the text
        // candidate over the stored background, or the background candidate behind the stored
        // text.
        val text = if (forText) selected else PlaybackSettings.subtitleColor(this)
        val bgBase = if (forText) PlaybackSettings.subtitleBgColor(this) else selected
        val a = PlaybackSettings.subtitleBgAlpha(this)
        // The background is built the same way the save handler builds it, so the preview matches
        // what would be stored.
        val bg = if (bgBase == Color.TRANSPARENT) Color.TRANSPARENT
        else Color.argb(a, Color.red(bgBase), Color.green(bgBase), Color.blue(bgBase))
        preview.setTextColor(text)
        preview.setBackgroundColor(bg)
        // The name label is refreshed together with the preview so both follow the latest swatch
        // click.
        nameView.text = colorName(palette, selected)
    }
}
