/*
 * Builds a one-column account screen when the activity is created: a premium-status row that opens
 * the premium screen, then details of the active stored source, then a row that opens source
 * management. The source type decides which helper runs. Xtream details come from authenticating
 * against the server, and M3U details come from the stored channel list and EPG stores. Both
 * helpers do that work in lifecycleScope coroutines, so their rows are appended when the work
 * completes, which can be after the manage row.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.XtreamAuthResult
import com.dratatix.player.data.XtreamClient
import java.util.Date
import kotlinx.coroutines.launch

/**
 * My Account — shows the premium entitlement row and details of the active source:
 * profile, status and connections for Xtream; playlist host, channel count and EPG for M3U.
 */
class AccountActivity : AppCompatActivity() {

    private lateinit var screen: SimpleListScreen
    /**
     * One client per activity, used only for the authenticate call that fills the Xtream details.
     */
    private val client = XtreamClient()

    /**
     * Wraps the base context before any resources are read, so every getString call on this screen
     * uses the context from createLanguageContext.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        screen = SimpleListScreen(this, R.string.account_title)
        build()
    }

    private fun build() {
        // Clearing first keeps a repeated build from stacking duplicate rows.
        screen.clearRows()

        val premiumText = getString(
            if (LicenseManager.isPremium(this)) R.string.account_premium_active
            else R.string.account_premium_free,
        )
        screen.row(premiumText) { startActivity(Intent(this, PremiumActivity::class.java)) }

        // When there is no active source, the screen shows the empty message and the manage row,
        // then returns early so no source-specific rows are built.
        val active = SourcesStore.active(this)
        if (active == null) {
            screen.message(getString(R.string.sources_empty))
            addManageRow()
            return
        }

        when (active) {
            is PlayerSource.Xtream -> buildXtream(active)
            is PlayerSource.M3u -> buildM3u(active)
        }
        addManageRow()
    }

    private fun buildXtream(source: PlayerSource.Xtream) {
        screen.row(source.name)
        screen.row("${getString(R.string.account_source_type)}: ${getString(R.string.xtream_card_title)}")
        // The reference is kept so this placeholder can be hidden once authentication returns,
        // whether it succeeded or failed.
        val loadingRow = screen.row(getString(R.string.loading))
        lifecycleScope.launch {
            val result = client.authenticate(source.server, source.username, source.password)
            loadingRow.visibility = View.GONE // hide the "loading" row
            if (result is XtreamAuthResult.Success) {
                val profile = result.profile
                val dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                screen.row("${getString(R.string.profile_account)}: ${profile.username}")
                screen.row("${getString(R.string.profile_status)}: ${profile.status}")
                // Each date row is added only when the profile carries that timestamp. The value
                // is in seconds and Date takes milliseconds, so 1000 seconds becomes 1,000,000 ms.
                profile.createdAtEpochSeconds?.let {
                    screen.row("${getString(R.string.profile_created)}: ${dateFormat.format(Date(it * 1000))}")
                }
                profile.expDateEpochSeconds?.let {
                    screen.row("${getString(R.string.profile_expires)}: ${dateFormat.format(Date(it * 1000))}")
                }
                // Shown as "active / max", for example "1 / 2".
                screen.row("${getString(R.string.profile_max_connections)}: ${profile.activeConnections} / ${profile.maxConnections}")
                screen.row("${getString(R.string.profile_server)}: ${profile.serverUrl}")
            } else {
                screen.message(getString(R.string.error_load_failed))
            }
        }
    }

    private fun buildM3u(source: PlayerSource.M3u) {
        screen.row(source.name)
        screen.row("${getString(R.string.account_source_type)}: ${getString(R.string.m3u_card_title)}")
        // The host is null when URI parsing throws or the URL has no authority part, and then the
        // full URL is shown instead.
        val host = try { java.net.URI(source.url).host } catch (_: Exception) { null }
        screen.row("${getString(R.string.account_playlist)}: ${host ?: source.url}")

        lifecycleScope.launch {
            // Any failure while loading channels is shown as a count of 0 rather than an error.
            val count = try {
                com.dratatix.player.data.M3uStore.channels(this@AccountActivity, source).size
            } catch (_: Exception) { 0 }
            screen.row("${getString(R.string.account_channels)}: $count")

            // Adds the source's own EPG URLs to every globally stored EPG source. For example, 0
            // own URLs plus 1 global source gives 1, so the EPG row appears. With 0 the row is
            // omitted.
            val epgCount = source.epgUrls.size + com.dratatix.player.data.EpgSourcesStore.all(this@AccountActivity).size
            if (epgCount > 0) {
                screen.row("${getString(R.string.account_epg)}: ${getString(R.string.account_epg_own)}")
            }
        }
    }

    private fun addManageRow() {
        screen.row(getString(R.string.account_manage_sources)) {
            startActivity(Intent(this, SourcesActivity::class.java))
        }
    }
}
