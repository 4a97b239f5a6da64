/*
 * Builds a settings screen in code: the device id and key lines are filled once in onCreate, and
 * the list of headers and rows is rebuilt by build on every resume and after each in-place change.
 * Each row either opens another activity, flips a stored boolean and rebuilds, or opens a dialog
 * whose confirm action writes the change and then rebuilds or shows a toast. Values are read from
 * the stores (PlaybackSettings, GroupsStore, LanguageStore, DeviceModeStore) on every build, not
 * cached here. Focus survives a rebuild only by child index, so the fixed order of header and row
 * calls matters.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dratatix.player.R
import com.dratatix.player.data.AppLanguage
import com.dratatix.player.data.DeviceIdentity
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.GrabLogic
import com.dratatix.player.data.GroupsStore
import com.dratatix.player.data.LanguageStore
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.data.RecentChannelsStore
import com.dratatix.player.data.WatchProgress
import com.dratatix.player.databinding.ActivitySettingsBinding
import com.dratatix.player.databinding.ItemRailBinding

/**
 * Settings hub: device id and key, premium status, the general, live and player preferences,
 * and the way to every settings screen (account, EPG sources, backup, hidden categories,
 * playback, parental control, premium, language, device mode, library).
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything reads it; every render and build method writes into its
     * views.
     */
    private lateinit var binding: ActivitySettingsBinding

    /**
     * Held only in this instance, so a recreated activity starts with the key masked again.
     */
    private var keyVisible = false

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before it is passed to super, so every getString in this activity
        // resolves through the returned context.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.settings_title)

        // Written once here and not refreshed in onResume, unlike the premium line and the
        // sections.
        binding.deviceIdValue.text =
            getString(R.string.device_id_label) + ": " + DeviceIdentity.deviceId(this)
        renderDeviceKey()
        binding.toggleKeyButton.applyTvFocus()
        // Flips the flag first, then re-renders, so the key text and the button label always match
        // the new state.
        binding.toggleKeyButton.setOnClickListener {
            keyVisible = !keyVisible
            renderDeviceKey()
        }
        // Refreshed by renderPremium in onResume after returning from the premium screen.
        binding.premiumStatus.setOnClickListener { open(PremiumActivity::class.java) }
    }

    override fun onResume() {
        super.onResume()
        // Values changed on the screens opened from here (premium, language, ...) show on return.
        renderPremium()
        build()
    }

    /** Shows the device key masked except its last four characters unless revealed. */
    private fun renderDeviceKey() {
        val key = DeviceIdentity.deviceKeyDisplay(this)
        // The mask is always twelve bullets whatever the key length; for a key ending in "WXYZ"
        // the line reads twelve bullets then WXYZ, and a key shorter than four characters is shown
        // whole after the bullets.
        val shown = if (keyVisible) key else "\u2022".repeat(12) + key.takeLast(4)
        binding.deviceKeyValue.text = getString(R.string.device_key_label) + ": " + shown
        binding.toggleKeyButton.text = getString(if (keyVisible) R.string.action_hide else R.string.action_show)
    }

    /** The same status line as the premium screen. */
    private fun renderPremium() {
        binding.premiumStatus.text = PremiumActivity.statusLine(this)
    }

    /** Rebuilds every section from the stored values, keeping focus on the same row. */
    private fun build() {
        val sections = binding.settingsSections
        // The first build focuses the first row (index 0 is its header).
        val focusIndex = sections.focusedChild?.let { sections.indexOfChild(it) }
            ?: if (sections.childCount == 0) 1 else -1
        // The index is captured before this, because removing the views also drops the focused
        // child.
        sections.removeAllViews()

        header(R.string.settings_premium_section)
        row(getString(R.string.settings_premium)) { open(PremiumActivity::class.java) }

        header(R.string.rb_d_hdr_account)
        row(getString(R.string.account_title)) { open(AccountActivity::class.java) }
        row(getString(R.string.settings_my_sources)) { open(SourcesActivity::class.java) }

        header(R.string.settings_interface)
        row(valueLine(R.string.settings_language, languageLabel())) { open(LanguageSelectionActivity::class.java) }
        row(valueLine(R.string.settings_device_type, getString(
            if (DeviceModeStore.get(this) == DeviceMode.PHONE) R.string.mode_phone else R.string.mode_tv
        ))) {
            startActivity(Intent(this, ModeSelectionActivity::class.java).putExtra(ModeSelectionActivity.EXTRA_CHANGE, true))
        }

        header(R.string.rb_d_hdr_appearance)
        // Has no click action, so the tile can take focus but does nothing when pressed.
        row(valueLine(R.string.rb_d_theme, getString(R.string.rb_d_theme_name)))
        row(valueLine(R.string.rb_d_time_format, getString(
            if (PlaybackSettings.timeFormat24(this)) R.string.rb_d_time_24 else R.string.rb_d_time_12
        ))) {
            // Each toggle reads the stored value, writes its inverse and rebuilds, so the label
            // flips, for example from 24 to 12 hours.
            PlaybackSettings.setTimeFormat24(this, !PlaybackSettings.timeFormat24(this))
            build()
        }

        header(R.string.rb_d_hdr_general)
        row(valueLine(R.string.rb_d_autostart, onOff(PlaybackSettings.autoStartApp(this)))) {
            PlaybackSettings.setAutoStartApp(this, !PlaybackSettings.autoStartApp(this))
            build()
        }

        header(R.string.rb_d_hdr_live)
        row(valueLine(R.string.rb_d_live_autoplay, onOff(PlaybackSettings.liveAutoplay(this)))) {
            PlaybackSettings.setLiveAutoplay(this, !PlaybackSettings.liveAutoplay(this))
            build()
        }
        row(valueLine(R.string.rb_d_show_archive, onOff(PlaybackSettings.showArchiveIcon(this)))) {
            PlaybackSettings.setShowArchiveIcon(this, !PlaybackSettings.showArchiveIcon(this))
            build()
        }
        row(valueLine(R.string.rb_d_live_sort, getString(sortLabel(GroupsStore.sortMode(this))))) { chooseLiveSort() }
        row(getString(R.string.epg_sources_title)) { open(EpgSourcesActivity::class.java) }

        header(R.string.rb_d_hdr_player)
        row(getString(R.string.settings_playback)) { open(PlaybackSettingsActivity::class.java) }
        // A blank stored value is shown as the default label instead of an empty value.
        row(valueLine(R.string.rb_d_user_agent, PlaybackSettings.userAgent(this).ifBlank {
            getString(R.string.rb_d_user_agent_default)
        })) { editUserAgent() }

        header(R.string.rb_d_hdr_categories)
        row(getString(R.string.rb_d_hidden_title) + "\n" + getString(R.string.rb_d_hidden_subtitle)) {
            open(HiddenCategoriesActivity::class.java)
        }
        row(getString(R.string.settings_parental)) { open(ParentalSettingsActivity::class.java) }

        header(R.string.rb_d_hdr_preferences)
        row(getString(R.string.settings_library)) { open(LibraryActivity::class.java) }
        row(getString(R.string.settings_data)) { open(DataSettingsActivity::class.java) }
        row(getString(R.string.rb_d_clear_history_live)) {
            // The clear lambda runs only from the dialog's delete button. No rebuild follows,
            // since no row shows the history.
            confirmClearHistory(R.string.rb_d_clear_history_live) {
                RecentChannelsStore.clear(this)
            }
        }
        row(getString(R.string.rb_d_clear_history_vod)) {
            confirmClearHistory(R.string.rb_d_clear_history_vod) {
                WatchProgress.clearHistory(this, WatchProgress.KIND_VOD)
            }
        }
        row(getString(R.string.rb_d_clear_history_series)) {
            confirmClearHistory(R.string.rb_d_clear_history_series) {
                WatchProgress.clearHistory(this, WatchProgress.KIND_SERIES)
            }
        }
        row(getString(R.string.rb_d_clear_cache)) { clearCache() }

        header(R.string.rb_d_hdr_support)
        row(getString(R.string.rb_d_contact)) { info(R.string.rb_d_contact, getString(R.string.rb_d_contact_body)) }
        row(getString(R.string.rb_d_update)) {
            info(R.string.rb_d_update, getString(R.string.rb_d_update_body) + "\n\n" +
                getString(R.string.rb_d_update_current, appVersionName()))
        }
        row(getString(R.string.fs_diag_share)) { shareDiagnostics() }
        row(getString(R.string.settings_about)) {
            info(R.string.settings_about, getString(R.string.app_name) + " " + appVersionName() + "\n" +
                getString(R.string.about_holder))
        }
        // Out-of-range indexes return null from getChildAt, so the safe call skips them.
        sections.getChildAt(focusIndex)?.requestFocus()
    }

    private fun header(textRes: Int) {
        binding.settingsSections.addView(TextView(this).apply {
            text = getString(textRes)
            setTextColor(ContextCompat.getColor(context, R.color.innova_accent))
            // textSize with a bare float is in sp, while the margins below are raw pixels.
            textSize = 20f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 24; bottomMargin = 8 }
        })
    }

    /** Adds a focusable row tile; a row without [onClick] only shows its value. */
    private fun row(text: String, onClick: (() -> Unit)? = null) {
        // Inflated with the container as parent but not attached, so the tile gets the container's
        // layout params before addView adds it.
        val tv = ItemRailBinding.inflate(layoutInflater, binding.settingsSections, false).root
        tv.text = text
        tv.applyTvFocus()
        // Rows without an action get no listener.
        if (onClick != null) tv.setOnClickListener { onClick() }
        binding.settingsSections.addView(tv)
    }

    private fun valueLine(labelRes: Int, value: String) = getString(labelRes) + ": " + value

    private fun onOff(value: Boolean): String = getString(if (value) R.string.rb_d_on else R.string.rb_d_off)

    private fun languageLabel(): String = getString(
        when (LanguageStore.get(this)) {
            AppLanguage.EN -> R.string.language_english
            AppLanguage.ES -> R.string.language_spanish
            // No stored choice is shown as the automatic language.
            null -> R.string.language_auto
        }
    )

    private fun open(target: Class<*>) = startActivity(Intent(this, target))

    /** The channel order of the guide and live lists (GroupsStore). */
    private fun sortLabel(mode: String): Int = when (mode) {
        GroupsStore.SORT_NUMBER -> R.string.sort_number
        GroupsStore.SORT_NAME -> R.string.sort_name
        else -> R.string.sort_source
    }

    private fun chooseLiveSort() {
        val modes = listOf(GroupsStore.SORT_SOURCE, GroupsStore.SORT_NUMBER, GroupsStore.SORT_NAME)
        val labels = modes.map { getString(sortLabel(it)) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.rb_d_live_sort)
            .setSingleChoiceItems(labels, modes.indexOf(GroupsStore.sortMode(this)).coerceAtLeast(0)) { dialog, which ->
                GroupsStore.setSortMode(this, modes[which])
                // Choosing an item saves, closes and rebuilds at once, so the dialog needs no
                // confirm button.
                dialog.dismiss()
                build()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** A blank entry clears the custom User-Agent, so the default one is used. */
    private fun editUserAgent() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
            hint = getString(R.string.rb_d_user_agent_hint)
            setText(PlaybackSettings.userAgent(this@SettingsActivity))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.rb_d_user_agent)
            .setView(input)
            .setPositiveButton(R.string.action_save) { _, _ ->
                PlaybackSettings.setUserAgent(this, input.text.toString())
                build()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun confirmClearHistory(titleRes: Int, clear: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setMessage(R.string.rb_d_clear_history_confirm)
            .setPositiveButton(R.string.rb_d_delete) { _, _ ->
                clear()
                // Shown after clear() returns.
                Toast.makeText(this, R.string.rb_d_history_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Deletes the files under cacheDir (downloaded guides); they are fetched again when needed. */
    private fun clearCache() {
        // A missing or unreadable cacheDir gives null from listFiles, which becomes an empty list.
        val files = cacheDir.listFiles().orEmpty()
        // Sizes are summed before deleting. walkTopDown on a plain file yields that file itself,
        // so top-level files count too: files of 1000 and 3000 bytes give 4000.
        val freed = files.sumOf { dir -> dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
        files.forEach { it.deleteRecursively() }
        // An empty cache gives 0 and the message without a size.
        val message = if (freed > 0) {
            getString(R.string.rb_d_cache_cleared_size, GrabLogic.humanSize(freed))
        } else {
            getString(R.string.rb_d_cache_cleared)
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** Sends the diagnostics log as text through the share sheet. */
    private fun shareDiagnostics() {
        val text = FsDiagnostics.readText(this)
        // A null log only shows a toast, and nothing is shared.
        if (text == null) {
            Toast.makeText(this, R.string.fs_diag_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The line count is a separate read, shown before the share sheet opens.
        Toast.makeText(this, getString(R.string.fs_diag_lines, FsDiagnostics.lineCount(this)), Toast.LENGTH_SHORT).show()
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fs_diag_subject))
            .putExtra(Intent.EXTRA_TEXT, text)
        // The chooser is shown even when a default app exists for text/plain.
        startActivity(Intent.createChooser(send, getString(R.string.fs_diag_share)))
    }

    private fun info(titleRes: Int, message: String) {
        AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun appVersionName(): String = try {
        // A null versionName or any lookup failure gives an empty string, so the update and about
        // dialogs then show no version.
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    } catch (e: Exception) {
        ""
    }
}
