/*
 * Decides which device mode the app runs in and where the user goes next. onCreate first sends the
 * user to language selection if no language is stored. If a mode is already stored and
 * EXTRA_CHANGE is absent, it skips straight to goHome; otherwise it shows the TV and Phone cards.
 * Choosing a card stores the mode and sets the orientation, then goHome starts the screen picked
 * by FirstRunRouting in a fresh task.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.FirstRunRouting
import com.dratatix.player.data.LanguageStore
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.databinding.ActivityModeSelectionBinding

/**
 * First-run device-mode picker: TV (landscape) or Phone (portrait).
 * Can also be reopened to change the mode ([EXTRA_CHANGE]).
 */
class ModeSelectionActivity : AppCompatActivity() {

    /**
     * Builds this screen with the stored language rather than the system locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    companion object {
        /**
         * Intent extra key; when true, the picker is shown even though a mode is already stored.
         */
        const val EXTRA_CHANGE = "change_mode"
    }

    private lateinit var binding: ActivityModeSelectionBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false, so ordinary launches skip the picker once a mode is saved.
        val changing = intent.getBooleanExtra(EXTRA_CHANGE, false)

        // Language must be chosen before the mode screen.
        if (LanguageStore.get(this) == null) {
            startActivity(Intent(this, LanguageSelectionActivity::class.java))
            // Returns before inflating the layout, so binding is never initialized or used on this
            // path.
            finish(); return
        }
        // Already chose a mode and we're not explicitly changing → go straight on.
        if (!changing && DeviceModeStore.get(this) != null) {
            goHome(); return
        }

        binding = ActivityModeSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        listOf(binding.tvCard, binding.phoneCard).forEach { it.applyTvFocus() }

        binding.tvCard.setOnClickListener { choose(DeviceMode.TV) }
        binding.phoneCard.setOnClickListener { choose(DeviceMode.PHONE) }

        // Land D-pad focus on the logical card.
        val isTvDevice = (resources.configuration.uiMode and
            Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        (if (isTvDevice) binding.tvCard else binding.phoneCard).requestFocus()
    }

    private fun choose(mode: DeviceMode) {
        DeviceModeStore.set(this, mode)
        // Applies the orientation to this activity at once, before it finishes.
        requestedOrientation = when (mode) {
            DeviceMode.TV -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            DeviceMode.PHONE -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        goHome()
    }

    private fun goHome() {
        // FirstRunRouting picks the destination from whether any source exists.
        val target = when (
            FirstRunRouting.decide(SourcesStore.all(this).isNotEmpty())
        ) {
            FirstRunRouting.Destination.PLAYLISTS -> PlaylistsActivity::class.java
            FirstRunRouting.Destination.HOME -> HomeActivity::class.java
        }
        // CLEAR_TASK, paired with the required NEW_TASK, empties the back stack, so Back cannot
        // return to the picker or the language screen.
        startActivity(Intent(this, target)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
