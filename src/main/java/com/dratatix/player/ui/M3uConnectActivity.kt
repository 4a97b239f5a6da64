package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.M3uStore
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.databinding.ActivityM3uConnectBinding
import kotlinx.coroutines.launch

/**
 * Add an M3U playlist: M3U URL (name optional), optional separate EPG URL and an
 * audio option → save as a source, load it through [M3uStore] → content.
 *
 * A load that fails, or one that yields no channels, removes the source again
 * unless its URL was already saved before this attempt.
 */
class M3uConnectActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context is handed over before any resource lookup, so this screen's strings
        // follow the language the user picked.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    private lateinit var binding: ActivityM3uConnectBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme and orientation must be set before the layout is inflated, or the views come
        // up with the default theme.
        applyDeviceMode(this)
        binding = ActivityM3uConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        listOf(
            binding.m3uNameField, binding.m3uUrlField, binding.m3uEpgField,
            binding.m3uAudioCheck, binding.m3uConnectButton
        ).forEach { it.applyTvFocus() }

        binding.m3uConnectButton.setOnClickListener { connect() }
        binding.m3uUrlField.requestFocus()
    }

    private fun connect() {
        // The name is not trimmed and may be empty. Only the two URLs are trimmed, so the
        // duplicate check compares trimmed URLs.
        val name = binding.m3uNameField.text?.toString().orEmpty()
        val url = binding.m3uUrlField.text?.toString().orEmpty().trim()
        val epg = binding.m3uEpgField.text?.toString().orEmpty().trim()
        if (url.isBlank()) return showStatus(R.string.error_m3u_invalid, isError = true)

        // Only a new source needs a free slot; reconnecting an existing URL does not.
        val isUpdate = SourcesStore.all(this).any { it is PlayerSource.M3u && it.url == url }
        // Nothing has been saved yet, so a refused slot leaves no source behind.
        if (!PremiumGate.requireNewSourceSlot(this, isUpdate)) return

        // Disabling the button stops a second tap from saving and loading the same URL twice while
        // this load runs.
        setBusy(true)
        showStatus(R.string.m3u_downloading, isError = false)

        // Whether this URL was already saved before this attempt; such a source is
        // never removed when the load fails.
        val urlWasSaved = SourcesStore.all(this).any { it is PlayerSource.M3u && it.url == url }

        // Save the source (with its EPG URL, if any) before loading it.
        val extraEpgs = if (epg.isBlank()) emptyList() else listOf(epg)
        // This must run after urlWasSaved is read. Once the source is saved, the URL always counts
        // as existing and a failed load would never be undone.
        val pending = SourcesStore.addM3u(this, name, url, extraEpgs, binding.m3uAudioCheck.isChecked)

        lifecycleScope.launch {
            try {
                val result = M3uStore.refresh(this@M3uConnectActivity, pending)
                // The button is restored before the branch, so both outcomes get it back.
                setBusy(false)
                if (result.channels.isEmpty()) {
                    // Reachable but yielded no channels — not a recognized source.
                    val d = FsLog.sourceLine("m3u", url, "Unrecognized", null, "empty channel list")
                    Log.i("INNOVA_FS", d); FsDiagnostics.append(this@M3uConnectActivity, d)
                    if (!urlWasSaved) SourcesStore.remove(this@M3uConnectActivity, pending.id)
                    showStatus(R.string.error_m3u_invalid, isError = true)
                } else {
                    // The playlist loaded — let the license manager qualify the source.
                    LicenseManager.qualifyM3uSourceAsync(this@M3uConnectActivity, pending)
                    goToContentAfterLogin()
                }
            } catch (e: Exception) {
                val d = FsLog.sourceLine("m3u", url, "Unreachable", e.javaClass.simpleName, e.message)
                Log.i("INNOVA_FS", d); FsDiagnostics.append(this@M3uConnectActivity, d)
                if (!urlWasSaved) SourcesStore.remove(this@M3uConnectActivity, pending.id)
                // The try block may throw before its own setBusy(false), so the button is
                // re-enabled here too.
                setBusy(false)
                showStatus(R.string.error_m3u_invalid, isError = true)
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        binding.m3uConnectButton.isEnabled = !busy
        binding.m3uConnectButton.text =
            getString(if (busy) R.string.action_connecting else R.string.action_download_save)
    }

    private fun showStatus(messageRes: Int, isError: Boolean) {
        binding.m3uStatusText.text = getString(messageRes)
        val colorRes = if (isError) R.color.innova_error else R.color.innova_text_secondary
        binding.m3uStatusText.setTextColor(ContextCompat.getColor(this, colorRes))
        binding.m3uStatusText.visibility = View.VISIBLE
    }

}
