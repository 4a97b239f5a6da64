package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.XtreamAuthResult
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.databinding.ActivityHomeBinding
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Home screen: section tiles, quick-action icons and pills, a live clock
 * and a footer with the active list and its expiry.
 *
 * Landscape and portrait both build the same TV home.
 */
class HomeActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    private lateinit var binding: ActivityHomeBinding

    private var tvListsPill: View? = null
    private var tvLiveTile: View? = null

    /**
     * Live ticking clock: re-render the home clock + date once a
     * minute, aligned to the top of the next minute so it rolls over on
     * the boundary rather than drifting. [onPause] stops it so the suspended
     * home screen isn't burning wakeups (TV/low-end).
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    private val clockTick: Runnable = object : Runnable {
        override fun run() {
            renderClock()
            // Delay to the next whole minute: at 12:00:45.300, millis % 60000 is 45300, so the
            // wait is 14700 ms. Adding 200 ms makes the next tick fire at 12:01:00.200.
            val msToNextMinute = 60_000L - (System.currentTimeMillis() % 60_000L)
            // The 200 ms margin lands the tick just past the boundary, so a slightly early wakeup
            // still renders the new minute instead of the old one again.
            clockHandler.postDelayed(this, msToNextMinute + 200) // +200ms past the minute
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val isTv = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        if (isTv) buildTvHome() else buildTvHome()
        binding.rbHomeVersion.text = getString(R.string.rb_a_home_version, appVersionName())
        refreshFooter()
    }

    override fun onResume() {
        super.onResume()
        refreshFooter()
        // Live clock — start ticking (clears any prior run first so a double
        // onResume can't stack two loops).
        clockHandler.removeCallbacks(clockTick)
        clockHandler.post(clockTick)
    }

    override fun onPause() {
        // Stop the minute ticker while the home screen is off-screen.
        clockHandler.removeCallbacks(clockTick)
        super.onPause()
    }

    /**
     * Formats “now” into the clock (honours the user's 24h/12h setting) + a
     * full date line. Called from [clockTick] each minute; safe to call
     * any time the screen is visible.
     */
    private fun renderClock() {
        val now = Date()
        val is24 = PlaybackSettings.timeFormat24(this)
        // "hh" is the 01–12 hour and "a" adds the AM/PM marker, while "HH" runs 00–23.
        val clockPattern = if (is24) "HH:mm" else "hh:mm a"
        binding.rbHomeClock.text =
            SimpleDateFormat(clockPattern, Locale.getDefault()).format(now)
        binding.rbHomeDate.text =
            DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(now)
    }

    /**
     * Wraps a section-open action in the configurable parental PIN gate
     * (`ParentalGate.ensureSection`). The action runs only after the gate
     * passes — immediately when the section isn't locked, behind the PIN
     * when it is. A `null` section leaves the action ungated.
     */
    private fun gated(section: String?, open: () -> Unit): () -> Unit = {
        if (section == null) open() else ParentalGate.ensureSection(this, section) { open() }
    }

    /**
     * Applies the D-pad focus glow to [view] and routes a click to
     * [onClick].
     */
    private fun wire(view: View?, onClick: () -> Unit) {
        // Views absent from the inflated layout are skipped, so neither focus styling nor a click
        // handler is attached to them.
        if (view == null) return
        view.applyTvFocus()
        view.setOnClickListener { onClick() }
    }

    private fun buildTvHome() {
        // Discovery focus: the entry point the user most likely needs
        // first — Live when a source exists, otherwise the playlist pill.
        // Captured here, focused once the footer knows the source state in
        // refreshFooter().
        tvLiveTile = binding.rbHomeTileLive
        tvListsPill = binding.rbHomePillLists

        // Main tiles, gated per section by the parental PIN.
        wire(binding.rbHomeTileLive, gated("live") { startActivity(Intent(this, LiveActivity::class.java)) })
        wire(binding.rbHomeTileMovies, gated("movies") {
            startActivity(Intent(this, BrowseActivity::class.java).putExtra("kind", "vod"))
        })
        wire(binding.rbHomeTileSeries, gated("series") {
            startActivity(Intent(this, BrowseActivity::class.java).putExtra("kind", "series"))
        })
        // TV right-rail quick icons (live in the TV layout).
        wire(binding.rbHomeTvSearch) { startActivity(Intent(this, SearchActivity::class.java)) }
        wire(binding.rbHomeTvAccount) { startActivity(Intent(this, PremiumActivity::class.java)) }
        wire(binding.rbHomeTvSettings) { startActivity(Intent(this, SettingsActivity::class.java)) }
        wire(binding.rbHomeTvNotices) { showNotices() }
        // Pills.
        wire(binding.rbHomePillLists) {
            startActivity(Intent(this, PlaylistsActivity::class.java))
        }
        wire(binding.rbHomePillSupport) { startActivity(Intent(this, DeviceActivity::class.java)) }
        wire(binding.rbHomePillFavorites) { startActivity(Intent(this, FavoritesActivity::class.java)) }
        wire(binding.rbHomePillCatchup, gated("live") { startActivity(Intent(this, CatchUpActivity::class.java)) })
        // Footer bar quick actions.
        wire(binding.rbHomeBarPlayer) { startActivity(Intent(this, PlaybackSettingsActivity::class.java)) }
        wire(binding.rbHomeBarParental) { startActivity(Intent(this, ParentalSettingsActivity::class.java)) }
        // Refresh reruns the whole footer, including a fresh background auth for Xtream sources.
        wire(binding.rbHomeBarRefresh) { refreshFooter() }
        wire(binding.rbHomeBarExit) { confirmExit() }
    }

    /** Moves focus to the Live tile when a source exists, otherwise to the
     *  playlists pill. The source-state branch lives in refreshFooter(). */
    private fun focusHomeEntry(hasSource: Boolean) {
        (if (hasSource) tvLiveTile else tvListsPill)?.let { el -> el.post { el.requestFocus() } }
    }

    private fun showNotices() {
        // Info card: the app version and an explicit "no notices" line.
        AlertDialog.Builder(this)
            .setTitle(R.string.rb_a_home_notices)
            .setMessage(
                getString(R.string.rb_a_home_version, appVersionName()) + "\n" +
                    getString(R.string.rb_a_home_notices_none)
            )
            .setPositiveButton(R.string.rb_a_close, null)
            .show()
    }

    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setTitle(R.string.rb_a_home_exit_title)
            .setMessage(R.string.rb_a_home_exit_message)
            .setPositiveButton(R.string.rb_a_home_exit) { _, _ -> finishAffinity() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun refreshFooter() {
        val active = SourcesStore.active(this)
        if (active == null) {
            binding.rbHomeCurrentList.text = getString(R.string.rb_a_home_current_list, getString(R.string.rb_a_home_no_list))
            binding.rbHomeExpiry.visibility = View.GONE
            // No source → the playlist pill is the entry point to focus.
            focusHomeEntry(hasSource = false)
            return
        }
        binding.rbHomeCurrentList.text = getString(R.string.rb_a_home_current_list, active.name)
        // A source exists → focus Live.
        focusHomeEntry(hasSource = true)

        // Only Xtream sources carry an account expiry; every other source type hides the line.
        if (active !is PlayerSource.Xtream) {
            binding.rbHomeExpiry.visibility = View.GONE
            return
        }

        // Show the line before the network call so the cached value or "n/a" is visible at once.
        binding.rbHomeExpiry.visibility = View.VISIBLE
        // Immediate hit from per-source on-device cache so the line
        // doesn't briefly read "n/a" while the auth call is in flight.
        renderCachedExpiry(active)

        // Background refresh: authenticate against the panel and cache the
        // returned exp_date. Silent on auth failure — the footer stays
        // with whatever epoch we last saw.
        lifecycleScope.launch {
            val result = XtreamClient().authenticate(
                active.server, active.username, active.password
            )
            // Any non-Success result leaves the cached row untouched, so the footer keeps the last
            // expiry it showed.
            if (result is XtreamAuthResult.Success) {
                cacheExpiry(active, result.profile.expDateEpochSeconds)
                // The user may have switched lists while the auth call was in flight. Only repaint
                // if this source is still the active one; the cache is updated either way.
                if (SourcesStore.active(this@HomeActivity)?.id == active.id) {
                    renderCachedExpiry(active)
                }
            }
        }
    }

    private fun expiryPrefs() =
        getSharedPreferences(PREFS_EXPIRY, MODE_PRIVATE)

    private fun cacheExpiry(source: PlayerSource.Xtream, expEpochSeconds: Long?) {
        // A null exp_date is stored as the EXP_UNLIMITED sentinel, so "unlimited" survives as a
        // long in preferences.
        expiryPrefs().edit()
            .putLong(KEY_EXP_PREFIX + source.id, expEpochSeconds ?: EXP_UNLIMITED)
            .apply()
    }

    private fun renderCachedExpiry(source: PlayerSource.Xtream) {
        val prefs = expiryPrefs()
        val key = KEY_EXP_PREFIX + source.id
        // A missing row means no successful auth has been cached yet ("n/a"). This is separate
        // from EXP_UNLIMITED, which means the panel returned no exp_date.
        if (!prefs.contains(key)) {
            binding.rbHomeExpiry.text = getString(R.string.rb_a_home_expires_na)
            return
        }
        // The default is never used here because contains() was checked above.
        val exp = prefs.getLong(key, EXP_UNLIMITED)
        binding.rbHomeExpiry.text = if (exp == EXP_UNLIMITED) {
            getString(
                R.string.rb_a_home_expires,
                getString(R.string.rb_a_home_expires_unlimited)
            )
        } else {
            val fmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
            // exp_date is in epoch seconds, and Date takes milliseconds; for example, 1700000000
            // becomes 1700000000000.
            getString(R.string.rb_a_home_expires, fmt.format(Date(exp * 1000L)))
        }
    }

    private fun appVersionName(): String = try {
        // versionName may be null, and orEmpty() turns that into an empty string. Any lookup
        // failure also yields an empty string.
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    } catch (e: Exception) {
        ""
    }

    private companion object {
        const val PREFS_EXPIRY = "innova_home_expiry"
        const val KEY_EXP_PREFIX = "exp_"
        // Sentinel for "row was cached but exp_date was null" (panel honours
        // the line indefinitely). Distinct from "row missing".
        const val EXP_UNLIMITED = -1L
    }
}
