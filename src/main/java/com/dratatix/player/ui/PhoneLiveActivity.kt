/*
 * Runs the phone live-TV screen: a coroutine loads categories and channels from Catalog, then the
 * screen builds filter chips and horizontal channel rails, and plays the picked channel in a
 * single reused ExoPlayer preview. Fullscreen happens in place. Expanding or exiting requests an
 * orientation and sets fsSettlePending. applyFullscreenLayout then runs the
 * FullscreenLayoutPlanner steps once onConfigurationChanged reports the target orientation, or at
 * once if the screen is already in it. It then repairs playback and refreshes the OSD. The fields
 * currentChannel, userPaused, the last surface size and the settle flag are shared by the resume,
 * settle-repair and Picture-in-Picture paths, and adult categories pass through ParentalGate on
 * each of them. The last channel is saved in preferences and replayed after the next successful
 * load.
 */
package com.dratatix.player.ui

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import com.dratatix.player.R
import com.dratatix.player.data.AdultContent
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgNow
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.FullscreenLayoutPlanner
import com.dratatix.player.data.FullscreenLayoutStep
import com.dratatix.player.data.KeepScreenPolicy
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.LiveFullscreenController
import com.dratatix.player.data.LiveResumeAction
import com.dratatix.player.data.LiveResumePolicy
import com.dratatix.player.data.LiveUiAction
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.data.PlayerSupport
import com.dratatix.player.data.TrackParamsSpec
import com.dratatix.player.data.XtreamCategory
import com.dratatix.player.databinding.ActivityPhoneLiveBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Phone live screen: a 210dp preview player, category chips and
 * per-category channel rails. Fullscreen is entered in place by re-laying
 * out this Activity's views; [LiveFullscreenController] holds the state and
 * [FullscreenLayoutPlanner] supplies the layout steps.
 */
class PhoneLiveActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhoneLiveBinding
    /**
     * Stays null until the first playPreview builds it through buildPreviewPlayer. Later channels
     * reuse the same instance. onDestroy releases it and sets it back to null.
     */
    private var player: ExoPlayer? = null

    /**
     * Holds only categories with a non-blank id; load filters them before storing.
     */
    private var categories: List<XtreamCategory> = emptyList()
    /**
     * Holds every live stream of the active source, fetched with a null category. Rails, zapping
     * and last-channel restore all look channels up here.
     */
    private var allChannels: List<LiveChannel> = emptyList()
    /**
     * A null value means the "all" chip is selected and every category gets a rail.
     */
    private var selectedCategoryId: String? = null
    /**
     * Computed from the loaded categories. Chip taps, playChannel, restore, resume and PiP all
     * read it to decide whether the parental gate or lock applies.
     */
    private var adultLiveCategoryIds: Set<String> = emptySet()
    /**
     * True while a parental prompt opened from a chip is showing, so repeated taps do not stack a
     * second prompt. Both gate callbacks reset it.
     */
    private var adultGateOpen = false

    /**
     * Maps a category id to its chip, with the null key for the "all" chip; refreshChips restyles
     * every entry against selectedCategoryId.
     */
    private val chipViews = HashMap<String?, TextView>()
    /**
     * Keyed by channel id and kept across rail rebuilds, so switching chips fetches only channels
     * not seen yet. Entries are only ever added.
     */
    private val epgCache = HashMap<Long, EpgNow>()
    /**
     * The sequential EPG fetch of the latest rebuild; rebuildRails cancels it so a stale loop
     * stops binding into adapters that were just discarded.
     */
    private var epgJob: Job? = null

    /**
     * 24-hour local time used for the next-programme line and the EPG dialog rows.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // --- fullscreen state -------------------------------------------------
    private val fsController = LiveFullscreenController()
    /**
     * Set only in playPreview. While null, the fullscreen button, expand, zapping, favourites, PiP
     * and restore checks all back off.
     */
    private var currentChannel: LiveChannel? = null
    /**
     * Set by togglePlayPause and cleared whenever playPreview loads a stream. Settle repair, PiP
     * entry, PiP auto-enter and the resume policy all leave a paused stream alone while it is
     * true.
     */
    private var userPaused = false
    /**
     * True after the user picks a concrete video track; the resolution dialog then ticks that
     * track instead of the automatic row.
     */
    private var videoOverrideActive = false
    /**
     * Mirrors the disabled flag of the text track type. It is set from preferences when the player
     * is built and from the subtitle dialog afterwards.
     */
    private var textTracksDisabled = false

    /**
     * Tracks whether the fullscreen OSD holder is shown, so a tap can toggle it.
     */
    private var fsOsdVisible = false
    /**
     * Tap-reveal flag for the portrait overlay. The hide timer and every settled layout clear it,
     * but a paused stream keeps the overlay up regardless.
     */
    private var portraitOsdVisible = false
    /**
     * applyAspectMode sets this to 16/9 or 4/3 for the forced modes. Any positive value makes
     * re-layouts and rotations resize videoHolder.
     */
    private var forcedAspectRatio = 0f // 0 = keep intrinsic
    /**
     * Holds -1 until the player reports a surface. A reported 0 in either dimension counts as a
     * lost surface for resume and settle repair, while -1 does not.
     */
    private var lastSurfaceWidth = -1
    private var lastSurfaceHeight = -1

    /**
     * Set while a rotation has been requested but the layout for the target
     * orientation has not been applied yet. While true the forced-ratio
     * frame sizing is skipped.
     */
    private var fsSettlePending = false
    /**
     * elapsedRealtime of the latest expand or exit request, used only to log how long the settle
     * took. It is reset to 0 after each settle.
     */
    private var fsSettleRequestedAtMs = 0L

    /** Set once the settle fallback has waited one extra period, so it does not loop. */
    private var fsSettleWaitRetried = false

    /**
     * All delayed work (OSD hide timers, settle fallback, progress tick) runs on the main looper
     * through this handler, and onDestroy removes all of it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by resetFsHideTimer, so the fullscreen OSD hides four seconds after the last
     * interaction.
     */
    private val hideFsOsdRunnable = Runnable { hideFsOsd() }
    /**
     * Only clears the tap-reveal flag; updatePortraitOsd may still keep the overlay up when
     * playback is paused.
     */
    private val hidePortraitOsdRunnable = Runnable {
        portraitOsdVisible = false
        updatePortraitOsd()
    }
    /**
     * Hides the brightness/volume readout 900 ms after the last showLevel call.
     */
    private val hideLevelRunnable = Runnable { osdLevel?.visibility = View.GONE }

    /**
     * Logs a rotation settle that has not arrived within
     * [FS_SETTLE_FALLBACK_MS], after waiting one extra period first.
     */
    private val fsSettleFallback: Runnable = Runnable {
        // Only logs, and applies no layout; the pending expand or exit still waits for
        // onConfigurationChanged. With the 600 ms period, the first run posts once more and the
        // second run, 1200 ms after the request, logs the expiry and stops.
        if (fsSettlePending) {
            if (!fsSettleWaitRetried) {
                fsSettleWaitRetried = true
                fsLog("settle_fallback_wait")
                handler.postDelayed(fsSettleFallback, FS_SETTLE_FALLBACK_MS)
            } else {
                fsLog("settle_fallback_expired")
            }
        }
    }

    /** Refreshes the fullscreen programme progress once a second. */
    private val fsTick: Runnable = object : Runnable {
        override fun run() {
            // The tick stops itself once fullscreen ends; armFsSettleWork and onResume restart it,
            // and onPause removes it.
            if (!fsController.isFullscreen) return
            updateFsProgramProgress()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Builds one diagnostic line with a snapshot of the player (null fields when no player exists)
     * and writes it both to logcat and to FsDiagnostics. The sibling helpers below differ only in
     * the FsLog builder and the suffix they append.
     */
    private fun fsLog(event: String) {
        val p = player
        val line = FsLog.line(
            event,
            fsController.isFullscreen,
            p?.playbackState,
            p?.playWhenReady,
            p?.currentPosition,
            p?.isPlaying,
        )
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    /** Fullscreen transition line carrying the aspect mode. */
    private fun fsLogAspect(event: String) {
        // The aspect suffix reads the stored aspect mode at log time, so it shows the mode that
        // applies to this transition.
        val p = player
        val line = FsLog.line(
            event,
            fsController.isFullscreen,
            p?.playbackState,
            p?.playWhenReady,
            p?.currentPosition,
            p?.isPlaying,
        ) + FsLog.aspectSuffix(PlaybackSettings.aspectMode(this))
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    /**
     * Appends arbitrary key/value pairs through FsLog.kv; the settle, heal and play-when-ready
     * events use this form.
     */
    private fun fsLogKv(event: String, vararg pairs: Pair<String, Any?>) {
        val p = player
        val line = FsLog.line(
            event,
            fsController.isFullscreen,
            p?.playbackState,
            p?.playWhenReady,
            p?.currentPosition,
            p?.isPlaying,
        ) + FsLog.kv(*pairs)
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    /** Lifecycle line with extra key/value pairs (e.g. create restored=…). */
    private fun fsLogLifecycleKv(kind: String, vararg pairs: Pair<String, Any?>) {
        // Same snapshot as fsLogLifecycle, with key/value pairs appended, for example whether
        // onCreate had saved state.
        val p = player
        val line = FsLog.lifecycleLine(
            kind,
            fsController.isFullscreen,
            p?.playbackState,
            p?.playWhenReady,
            p?.currentPosition,
            p?.isPlaying,
        ) + FsLog.kv(*pairs)
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    /**
     * Lifecycle events (focus, resume, pause, stop) go through FsLog.lifecycleLine rather than
     * FsLog.line.
     */
    private fun fsLogLifecycle(kind: String) {
        val p = player
        val line = FsLog.lifecycleLine(
            kind,
            fsController.isFullscreen,
            p?.playbackState,
            p?.playWhenReady,
            p?.currentPosition,
            p?.isPlaying,
        )
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    /** Dedupe cache for [fsLogTracks]. */
    private var lastTracksSignature: String? = null

    /**
     * Takes the selected video track across all video groups; if several are selected, the last
     * one found wins. The signature combines width, height and bitrate, and a line is written only
     * when it differs from the previous one. This keeps repeated onTracksChanged callbacks for the
     * same rendition out of the log.
     */
    private fun fsLogTracks(tracks: Tracks) {
        var signature: String? = null
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until group.length) {
                if (group.isTrackSelected(i)) {
                    val format = group.getTrackFormat(i)
                    signature = FsLog.tracksSignature(format.width, format.height, format.bitrate)
                }
            }
        }
        // A stream with no selected video track, such as audio only, yields no signature and is
        // not logged.
        val sig = signature ?: return
        if (sig == lastTracksSignature) return
        lastTracksSignature = sig
        val p = player
        val line = FsLog.tracksLine(
            sig,
            fsController.isFullscreen,
            p?.playbackState,
            p?.playWhenReady,
            p?.currentPosition,
            p?.isPlaying,
        )
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    // --- fullscreen OSD views --------------------------------------------
    private var osdLogo: ImageView? = null
    /**
     * These OSD view fields stay null until wireFullscreenOsd runs in onCreate, so each use either
     * goes through a safe call or returns on null.
     */
    private var osdName: TextView? = null
    private var osdCategory: TextView? = null
    private var osdResolution: TextView? = null
    private var osdNow: TextView? = null
    private var osdNext: TextView? = null
    private var osdProgramProgress: ProgressBar? = null
    private var osdPlayPause: Button? = null
    private var osdFav: Button? = null
    private var osdLevel: TextView? = null

    /**
     * loadFsEpg fills these. They keep the previous channel's programmes until the load for the
     * new channel finishes, and a result for an outdated channel is dropped.
     */
    private var fsEpgCurrent: EpgProgram? = null
    private var fsEpgNext: EpgProgram? = null

    // --- touch gestures ---------------------------------------------------
    private val audioManager: AudioManager by lazy {
        // Resolved on first use, which is the first touch-down on the video.
        getSystemService(AUDIO_SERVICE) as AudioManager
    }
    /**
     * Values captured at ACTION_DOWN. A drag always adjusts relative to these starting values, so
     * repeated move events do not add up.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchStartBrightness = 0.5f
    private var touchStartVolume = 0
    private var touchMoved = false

    /**
     * Toggles on isPlaying and then records userPaused from playWhenReady. A stream that is
     * buffering with playWhenReady set gets paused, and userPaused becomes true.
     */
    private fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.play()
        // A user pause is remembered so foreground transitions do not
        // resume playback the user stopped by hand.
        userPaused = !p.playWhenReady
        fsLogKv("pwr_set", "origin" to "osd_toggle", "pwr" to p.playWhenReady)
        // The fullscreen icon, the portrait overlay and the PiP auto-enter flag all depend on the
        // new paused state, so all three are refreshed here.
        updateFsPlayPauseIcon()
        updatePortraitOsd()
        refreshPipParams()
        resetFsHideTimer()
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped by createLanguageContext before the framework attaches it,
        // so resources of this Activity resolve through that context.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // applyDeviceMode runs before the layout is inflated, and immersive mode is entered right
        // after setContentView.
        applyDeviceMode(this)
        binding = ActivityPhoneLiveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        enterImmersive()

        PhoneNav.setup(this, binding.bottomNavInclude, PhoneDest.LIVE)
        binding.headerSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.headerGuide.setOnClickListener {
            startActivity(Intent(this, PhoneGuideActivity::class.java))
        }
        binding.headerSearch.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        binding.fullscreenButton.setOnClickListener { expandToFullscreen() }
        // Touches on the preview frame feed the shared listener, which gives portrait tap-reveal
        // and fullscreen brightness/volume drags.
        binding.previewFrame.setOnTouchListener(videoTouchListener)

        fsLogLifecycleKv("create", "restored" to (savedInstanceState != null))

        binding.pvPlayPause.setOnClickListener { togglePlayPause() }
        // No player exists yet, so this publishes PiP params with auto-enter off and the 16:9
        // fallback ratio.
        refreshPipParams()

        // The fullscreen control layout is inflated once into its holder;
        // afterwards only the holder's visibility changes.
        val osd = LayoutInflater.from(this)
            .inflate(R.layout.rb_player_controls_phone, binding.fullscreenOsdHolder, true)
        wireFullscreenOsd(osd)
        // The OSD root receives the same listener, so tapping its empty areas toggles it and
        // dragging on it adjusts levels.
        osd.setOnTouchListener(videoTouchListener)

        // Re-apply a forced ratio whenever the frame is re-measured.
        binding.previewFrame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (forcedAspectRatio > 0f) applyFrameAspectSize()
        }

        // The stored aspect mode is applied before content loads, so a forced ratio is already
        // known when the first layout arrives.
        applyAspectMode()
        load()
    }

    /**
     * Without an active source, the header shows the app name and an error message, and nothing is
     * fetched. Otherwise the catalog is loaded in lifecycleScope, so the work ends with the
     * Activity. Any exception shows the generic load error and leaves chips and rails empty.
     */
    private fun load() {
        val source = Catalog.activeSource(this)
        if (source == null) {
            binding.headerSourceName.text = getString(R.string.app_name)
            binding.messageText.visibility = View.VISIBLE
            binding.messageText.setText(R.string.error_no_source)
            return
        }
        binding.headerSourceName.text = source.name
        binding.loadingBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                categories = Catalog.liveCategories(this@PhoneLiveActivity)
                    .filter { !it.id.isBlank() }
                adultLiveCategoryIds = AdultContent.adultCategoryIds(categories)
                // A null category asks Catalog for the full stream list, which chips and rails
                // then split locally.
                allChannels = Catalog.liveStreams(this@PhoneLiveActivity, null)
                binding.loadingBar.visibility = View.GONE
                if (allChannels.isEmpty()) {
                    binding.messageText.visibility = View.VISIBLE
                    binding.messageText.setText(R.string.empty_category)
                    return@launch
                }
                // Chips are built first, then the rails. The restore runs last because it needs
                // allChannels filled and may start playback.
                buildChips()
                rebuildRails()
                maybeRestoreLastChannel(source.id)
            } catch (e: Exception) {
                binding.loadingBar.visibility = View.GONE
                binding.messageText.visibility = View.VISIBLE
                binding.messageText.setText(R.string.error_load_failed)
            }
        }
    }

    // --- chips ------------------------------------------------------------

    private fun buildChips() {
        // The first chip, with a null id, is "all". Only the first CHIP_LIMIT (8) categories get
        // chips, so with 20 categories the remaining 12 are reachable only through their rails in
        // the "all" view.
        binding.chipsRow.removeAllViews()
        chipViews.clear()
        addChip(null, getString(R.string.all_categories_filter))
        categories.take(CHIP_LIMIT).forEach { addChip(it.id, it.name) }
        refreshChips()
    }

    /**
     * Tapping the chip that is already selected does nothing. An adult category while adult
     * content is locked goes through ParentalGate, and every other category is applied directly.
     */
    private fun addChip(id: String?, label: String) {
        val chip = TextView(this).apply {
            text = label
            textSize = 13f
            val activity = this@PhoneLiveActivity
            setPadding(dp(activity, 14), dp(activity, 7), dp(activity, 14), dp(activity, 7))
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.marginEnd = dp(activity, 8)
            layoutParams = lp
            setOnClickListener {
                if (selectedCategoryId != id) {
                    if (
                        id != null &&
                        id in adultLiveCategoryIds &&
                        !ParentalStore.isAdultUnlocked(this@PhoneLiveActivity)
                    ) {
                        // While a prompt is already open, further taps on locked chips are
                        // ignored.
                        if (adultGateOpen) return@setOnClickListener
                        adultGateOpen = true
                        // Both callbacks reset adultGateOpen. Only the trailing one, run when the
                        // gate passes, applies the selection.
                        ParentalGate.ensureAdultPlayback(
                            this@PhoneLiveActivity,
                            "live",
                            "preview",
                            "category",
                            { adultGateOpen = false },
                        ) {
                            adultGateOpen = false
                            applyChipSelection(id)
                        }
                        return@setOnClickListener
                    }
                    applyChipSelection(id)
                }
            }
        }
        chipViews[id] = chip
        binding.chipsRow.addView(chip)
    }

    private fun applyChipSelection(id: String?) {
        // The selection is stored before refreshChips and rebuildRails, because both read
        // selectedCategoryId.
        selectedCategoryId = id
        refreshChips()
        rebuildRails()
    }

    private fun refreshChips() {
        // A selected chip gets the accent background with on-accent text; the others get the plain
        // background with secondary text.
        val selectedColor = ContextCompat.getColor(this, R.color.innova_on_accent)
        val normalColor = ContextCompat.getColor(this, R.color.innova_text_secondary)
        chipViews.forEach { (id, chip) ->
            val selected = id == selectedCategoryId
            chip.setBackgroundResource(
                if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip
            )
            chip.setTextColor(if (selected) selectedColor else normalColor)
        }
    }

    // --- rails ------------------------------------------------------------

    private fun rebuildRails() {
        // Cancelling first stops an earlier sequential EPG fetch from binding into adapters that
        // removeAllViews is about to discard.
        epgJob?.cancel()
        binding.railsContainer.removeAllViews()

        // With the "all" chip every category is walked in catalog order; otherwise only the one
        // whose id matches.
        val visibleCategories = if (selectedCategoryId == null) categories
        else categories.filter { it.id == selectedCategoryId }
        val adapters = mutableListOf<PhoneChannelAdapter>()
        val visibleChannels = mutableListOf<LiveChannel>()
        // The lock state is read once per rebuild. Unlocking later takes effect only on the next
        // rebuild, such as a chip change.
        val adultLocked = !ParentalStore.isAdultUnlocked(this)

        visibleCategories.forEach { category ->
            if (adultLocked && category.id in adultLiveCategoryIds) return@forEach
            val channels = allChannels.filter { it.categoryId == category.id }
            if (channels.isEmpty()) return@forEach
            val rail = addRailHeader(
                this,
                binding.railsContainer,
                getString(R.string.category_count, category.name, channels.size),
            ) {
                startActivity(
                    ItemListActivity.intent(this, "live", category.id, category.name)
                )
            }
            // The rail header shows the full channel count but only the first RAIL_LIMIT (15)
            // cards. For a category with 40 channels it reads 40 and shows 15, and the header tap
            // opens the full list.
            val shown = channels.take(RAIL_LIMIT)
            val adapter = PhoneChannelAdapter(shown) { playChannel(it) }
            rail.adapter = adapter
            adapters += adapter
            visibleChannels += shown
        }

        // Channels outside every listed category get their own rail in the
        // unfiltered view so they stay reachable.
        if (selectedCategoryId == null) {
            // Collects channels whose category id matches no loaded category. They appear only in
            // the unfiltered view, and their header opens the list with an empty category id.
            val orphans = allChannels.filter { ch -> categories.none { it.id == ch.categoryId } }
            if (orphans.isNotEmpty()) {
                val rail = addRailHeader(
                    this,
                    binding.railsContainer,
                    getString(R.string.all_categories),
                ) {
                    startActivity(
                        ItemListActivity.intent(
                            this, "live", "", getString(R.string.all_categories)
                        )
                    )
                }
                val shown = orphans.take(RAIL_LIMIT)
                val adapter = PhoneChannelAdapter(shown) { playChannel(it) }
                rail.adapter = adapter
                adapters += adapter
                visibleChannels += shown
            }
        }

        // Only channels actually shown on cards get EPG requests, at most 15 per rail.
        loadEpgFor(visibleChannels, adapters)
    }

    /**
     * The ids still missing from the cache are computed once at call time, de-duplicated, and
     * fetched one by one on a single coroutine. For example, 30 missing channels take at least 30
     * × 120 ms = 3.6 s plus request time. Each result is cached and handed to every adapter of
     * this rebuild.
     */
    private fun loadEpgFor(channels: List<LiveChannel>, adapters: List<PhoneChannelAdapter>) {
        val byId = channels.associateBy { it.id }
        val missing = channels.map { it.id }.distinct().filterNot(epgCache::containsKey)
        if (missing.isNotEmpty()) {
            epgJob = lifecycleScope.launch {
                // Fetch one channel at a time with a short gap between requests.
                for (id in missing) {
                    val channel = byId[id] ?: continue
                    val epg = withContext(Dispatchers.IO) {
                        // The time is passed in epoch seconds. A failure yields null and is
                        // neither cached nor bound, so that channel is requested again on the next
                        // rebuild.
                        runCatching { Catalog.epgNow(this@PhoneLiveActivity, channel, System.currentTimeMillis() / 1000) }.getOrNull()
                    }
                    if (epg != null) {
                        epgCache[id] = epg
                        // The time is read again after the fetch, so the now/next binding uses the
                        // moment the data arrived.
                        val now = System.currentTimeMillis() / 1000
                        adapters.forEach { it.bindEpg(id, epg, now) }
                    }
                    // The gap is a suspension point, so cancellation from a later rebuildRails
                    // stops the loop here between requests.
                    delay(EPG_GAP_MS)
                }
            }
        }
        // Bind whatever is already cached; the job fills the rest.
        applyCachedEpg(adapters)
    }

    private fun applyCachedEpg(adapters: List<PhoneChannelAdapter>) {
        // Every cached entry is offered to every adapter, including entries for channels that are
        // not on these rails.
        val now = System.currentTimeMillis() / 1000
        epgCache.forEach { (id, epg) -> adapters.forEach { it.bindEpg(id, epg, now) } }
    }

    // --- playback ---------------------------------------------------------

    private fun playChannel(channel: LiveChannel) {
        // Adult channels play only through ParentalGate's success callback; the others start at
        // once.
        if (channel.categoryId in adultLiveCategoryIds) {
            ParentalGate.ensureAdultPlayback(
                this,
                "live",
                "preview",
            ) { playPreview(channel) }
        } else {
            playPreview(channel)
        }
    }

    /**
     * Reads the lock from ParentalStore at call time. It is false with no channel and for channels
     * outside adult categories.
     */
    private fun currentChannelAdultLocked(): Boolean {
        val channel = currentChannel ?: return false
        return channel.categoryId in adultLiveCategoryIds &&
            !ParentalStore.isAdultUnlocked(this)
    }

    /**
     * Stops the stream but keeps currentChannel, so the channel is still known while the hint asks
     * for the parental unlock.
     */
    private fun blockAdultContinuation() {
        player?.stop()
        ParentalGate.logAdultBlocked(this, "live", "preview")
        binding.previewHint.text = getString(R.string.parental_locked_preview)
        binding.previewHint.visibility = View.VISIBLE
        fsLog("adult_blocked_continuation")
        updatePortraitOsd()
    }

    private fun playPreview(channel: LiveChannel) {
        // State is updated before the stream loads, so the session record, the cleared pause and
        // the visible button all match the new channel even if loading fails later.
        currentChannel = channel
        userPaused = false
        rememberLiveSession(channel)
        binding.previewHint.visibility = View.GONE
        // The fullscreen button appears only outside fullscreen; in fullscreen the OSD replaces
        // it.
        if (!fsController.isFullscreen) binding.fullscreenButton.visibility = View.VISIBLE

        val url = Catalog.liveUrl(this, channel)
        val action = fsController.onChannelPicked(url)
        // Picking a channel must yield LOAD_STREAM from the controller; any other action throws
        // IllegalStateException here.
        check(action == LiveUiAction.LOAD_STREAM)

        // The first play builds the player; later plays swap the media item on the same instance,
        // keeping its listener and track parameters.
        val p = player ?: buildPreviewPlayer()
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
        fsLog("load")
        fsLogKv("pwr_set", "origin" to "load", "pwr" to true)
        refreshPipParams()
        updatePortraitOsd()
        // In fullscreen the OSD text and programme data are refreshed for the new channel right
        // away, since no layout settle follows.
        if (fsController.isFullscreen) {
            updateFsInfo()
            loadFsEpg()
        }
    }

    /**
     * Builds the player with the live load control, attaches it to the preview view and applies
     * the track and subtitle preferences before any media is set. The listener keeps the OSD, the
     * keep-screen-on flag, the PiP params and the diagnostics in step with the player.
     */
    private fun buildPreviewPlayer(): ExoPlayer {
        val p = ExoPlayer.Builder(this)
            .setLoadControl(PlayerSupport.liveLoadControl())
            .build()
        player = p
        binding.previewPlayer.player = p
        applyTrackSelectionParams(p)
        applySubtitleStyle()
        p.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // A 0x0 size, reported before the first frame or for audio-only streams, leaves
                // the resolution text empty.
                osdResolution?.text =
                    if (videoSize.width > 0 && videoSize.height > 0)
                        "${videoSize.width}x${videoSize.height}"
                    else ""
                // The PiP ratio depends on the video size, so the params are republished on every
                // size change.
                refreshPipParams()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                fsLog("isPlaying=$isPlaying")
                // Keep-screen-on is recomputed on each playing, state and play-when-ready change,
                // because KeepScreenPolicy reads both playWhenReady and playbackState.
                syncKeepScreenOn()
                updateFsPlayPauseIcon()
                updatePortraitOsd()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                fsLog("state=${FsLog.stateName(playbackState)}")
                syncKeepScreenOn()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                fsLog("pwr=$playWhenReady reason=$reason")
                syncKeepScreenOn()
            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                // Stored for resume and settle repair, which treat a reported 0 width or height as
                // a lost surface.
                lastSurfaceWidth = width
                lastSurfaceHeight = height
                fsLog("surface=${width}x$height")
            }

            override fun onRenderedFirstFrame() {
                fsLog("firstFrame")
            }

            override fun onTracksChanged(tracks: Tracks) {
                fsLogTracks(tracks)
            }
        })
        fsLog("player_created")
        return p
    }

    /**
     * TrackParamsSpec turns the language preferences, the subtitle switch and the display size in
     * pixels into selection parameters. This runs once, when the player is built, so later
     * preference changes reach the player only through the track dialogs.
     */
    private fun applyTrackSelectionParams(player: ExoPlayer) {
        val displayMetrics = resources.displayMetrics
        val spec = TrackParamsSpec.build(
            PlaybackSettings.audioLanguage(this),
            PlaybackSettings.subtitleLanguage(this),
            !subtitleEnabledPref(),
            displayMetrics.widthPixels,
            displayMetrics.heightPixels,
        )
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .apply {
                spec.audioLanguage?.let { setPreferredAudioLanguage(it) }
                spec.textLanguage?.let { setPreferredTextLanguage(it) }
                // The field is assigned inside the builder, next to the matching disable call, so
                // the dialog's "off" row agrees with the player's parameters.
                textTracksDisabled = spec.textDisabled
                setTrackTypeDisabled(C.TRACK_TYPE_TEXT, spec.textDisabled)
                // The viewport is set only when the spec marks it as the physical display; the
                // third argument lets the selection follow orientation changes.
                if (spec.viewportIsPhysicalDisplay) {
                    setViewportSize(
                        spec.viewportWidth,
                        spec.viewportHeight,
                        true,
                    )
                }
                setMaxVideoSize(spec.maxVideoWidth, spec.maxVideoHeight)
            }
            .build()
    }

    private fun playbackPrefs(): SharedPreferences =
        getSharedPreferences("innova_playback", MODE_PRIVATE)

    /**
     * Subtitles are treated as enabled until the preference is stored as false.
     */
    private fun subtitleEnabledPref(): Boolean =
        playbackPrefs().getBoolean("subtitle_enabled", true)

    /**
     * With no stored values the text is white and the background color 0 with alpha 0 is fully
     * transparent. The alpha is clamped to 0–255 before being applied to the stored background
     * color.
     */
    private fun applySubtitleStyle() {
        val view = binding.previewPlayer.subtitleView ?: return
        val prefs = playbackPrefs()
        val backgroundAlpha =
            prefs.getInt("subtitle_bg_alpha", 0).coerceIn(0, 255)
        val background = ColorUtils.setAlphaComponent(
            prefs.getInt("subtitle_bg_color", 0),
            backgroundAlpha,
        )
        view.setStyle(
            CaptionStyleCompat(
                prefs.getInt("subtitle_color", 0xFFFFFFFF.toInt()),
                background,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_NONE,
                Color.TRANSPARENT,
                null,
            )
        )
        // The stored size is scaled by 1/750 into a fraction of the view height; the default 40
        // gives about 0.053.
        view.setFractionalTextSize(prefs.getInt("subtitle_size", 40) / 750f)
    }

    // --- fullscreen expand / collapse ------------------------------------

    /** Promotes the preview to fullscreen in this Activity by requesting landscape. */
    private fun expandToFullscreen() {
        // Without a playing channel there is nothing to enlarge. Any controller answer other than
        // ENTER_FULLSCREEN leaves the screen as it is.
        if (currentChannel == null) return
        val action = fsController.onExpand()
        if (action != LiveUiAction.ENTER_FULLSCREEN) return

        requestFullscreenOrientation()
    }

    private fun requestFullscreenOrientation() {
        // Only the RequestOrientation step is acted on here; sensor landscape allows either
        // landscape side.
        fsLogAspect("expand_before")
        FullscreenLayoutPlanner.requestSteps(true).forEach {
            if (it is FullscreenLayoutStep.RequestOrientation) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        // The layout plan runs from [applyFullscreenLayout] once the new
        // orientation has settled, not here.
        fsSettlePending = true
        fsSettleRequestedAtMs = SystemClock.elapsedRealtime()
        fsSettleWaitRetried = false
        fsLog("expand_requested")
        // A phone already in landscape gets no configuration change, so the layout is applied
        // directly.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Already in landscape: apply now.
            applyFullscreenLayout(entering = true, via = "instant")
        } else {
            // Any earlier fallback is removed first, so at most one fallback chain is pending.
            handler.removeCallbacks(fsSettleFallback)
            handler.postDelayed(fsSettleFallback, FS_SETTLE_FALLBACK_MS)
        }
    }

    /** Collapses back to the preview by requesting portrait. */
    private fun requestPreviewOrientation() {
        // Mirrors the expand path with portrait as the target.
        fsLogAspect("exit_before")
        FullscreenLayoutPlanner.requestSteps(false).forEach {
            if (it is FullscreenLayoutStep.RequestOrientation) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        fsSettlePending = true
        fsSettleRequestedAtMs = SystemClock.elapsedRealtime()
        fsSettleWaitRetried = false
        fsLog("exit_requested")
        // Already in portrait: exit now.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // With no rotation to wait for, the exit layout is applied immediately.
            applyFullscreenLayout(entering = false, via = "instant")
        } else {
            handler.removeCallbacks(fsSettleFallback)
            handler.postDelayed(fsSettleFallback, FS_SETTLE_FALLBACK_MS)
        }
    }

    /** Applies the layout plan once the orientation has settled. */
    private fun applyFullscreenLayout(entering: Boolean, via: String = "config") {
        // The settle has arrived, so the fallback is cancelled and forced-ratio sizing is allowed
        // again before the plan runs.
        handler.removeCallbacks(fsSettleFallback)
        fsSettlePending = false
        // On exit the progress tick and the OSD are stopped before the plan restores the portrait
        // chrome.
        if (!entering) {
            handler.removeCallbacks(fsTick)
            hideFsOsd()
        }
        executePlan(entering = entering)
        fsLog(if (entering) "expand_after" else "exit_after")
        // The duration is measured from the request, for example 350 when the request was at 10
        // 000 ms and the settle at 10 350 ms. It is -1 when no request time is recorded.
        fsLogKv(
            "settle",
            "entering" to entering,
            "path" to via,
            "ms" to if (fsSettleRequestedAtMs > 0L)
                SystemClock.elapsedRealtime() - fsSettleRequestedAtMs else -1L,
        )
        fsSettleRequestedAtMs = 0L
        portraitOsdVisible = false
        // Playback is checked after the layout change, because a rotation can stop the player or
        // take away its surface.
        healPlaybackAfterSettle(entering)
        updatePortraitOsd()
        // The OSD refresh waits for the next layout pass of the frame, so it runs against the new
        // size.
        armFsSettleWork()
    }

    /**
     * After a settled layout change, re-prepares a stopped or surface-less
     * player and resumes one that is not set to play; a user pause is left
     * alone.
     */
    private fun healPlaybackAfterSettle(entering: Boolean) {
        // The guards run in order: no channel, no player, user pause. Each logs why it skipped.
        val channel = currentChannel ?: run {
            fsLogKv("settle_heal", "action" to "skip_no_channel", "entering" to entering)
            return
        }
        val p = player ?: run {
            fsLogKv("settle_heal", "action" to "skip_no_player", "entering" to entering)
            return
        }
        if (userPaused) {
            fsLogKv("settle_heal", "action" to "skip_user_paused", "entering" to entering)
            return
        }
        // Only a reported 0 counts as lost; the initial -1 before any surface exists does not.
        val surfaceLost = lastSurfaceWidth == 0 || lastSurfaceHeight == 0
        val terminal = p.playbackState == Player.STATE_IDLE ||
            p.playbackState == Player.STATE_ENDED
        // A stopped or surface-less player is reloaded before the play-when-ready case is
        // considered. A stream that is merely not set to play is resumed in place.
        when {
            terminal || surfaceLost -> {
                if (currentChannelAdultLocked()) {
                    fsLogKv(
                        "settle_heal",
                        "action" to "blocked_adult_locked",
                        "entering" to entering,
                    )
                    blockAdultContinuation()
                    return
                }
                fsLogKv(
                    "settle_heal",
                    "action" to "reprepare",
                    "entering" to entering,
                    "surface_lost" to surfaceLost,
                )
                // Reloading goes through playPreview, so the controller, the session record and
                // the OSD are updated just as for a fresh pick.
                playPreview(channel)
            }
            !p.playWhenReady -> {
                p.play()
                fsLogKv("pwr_set", "origin" to "settle_heal", "pwr" to true)
                fsLogKv("settle_heal", "action" to "play", "entering" to entering)
            }
            else -> fsLogKv("settle_heal", "action" to "none", "entering" to entering)
        }
    }

    private fun executePlan(entering: Boolean) {
        // The planner receives the direction and whether a ratio is forced, and its steps run in
        // the returned order.
        val steps = FullscreenLayoutPlanner.configSteps(
            entering,
            forcedAspectRatio > 0f,
        )
        steps.forEach(::applyFsStep)
    }

    // --- Picture-in-Picture ------------------------------------------------

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving through Home or the recents key is the only trigger that tries PiP without a
        // button press.
        tryEnterPip()
    }

    /**
     * The guards run in a fixed order and log the first one that fails: SDK below O, no player, a
     * request already in flight, a pending settle, no channel, an adult lock, an idle or ended
     * player, and a user pause. A stream that is merely not set to play is started before
     * entering.
     */
    private fun tryEnterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            logPipAttempt("sdk", "skipped")
            return
        }
        val p = player ?: run {
            logPipAttempt("no_player", "skipped")
            return
        }
        if (pipRequested) {
            logPipAttempt("already", "skipped")
            return
        }
        if (fsSettlePending) {
            logPipAttempt("settle", "skipped")
            return
        }
        if (currentChannel == null) {
            logPipAttempt("no_channel", "skipped")
            return
        }
        if (currentChannelAdultLocked()) {
            logPipAttempt("adult_locked", "skipped")
            return
        }
        if (p.playbackState == Player.STATE_IDLE || p.playbackState == Player.STATE_ENDED) {
            logPipAttempt("idle_ended", "skipped")
            return
        }
        if (userPaused) {
            logPipAttempt("user_paused", "skipped")
            return
        }
        if (!p.playWhenReady) {
            p.play()
            fsLogKv("pwr_set", "origin" to "pip_heal", "pwr" to true)
        }
        // With auto-enter enabled (Android 12+) the system enters PiP itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pipAutoEnter) {
            logPipAttempt(null, "auto")
            pipRequested = true
            return
        }
        // On Android 8 to 11, or when auto-enter is off, PiP is requested explicitly; any
        // exception is logged with its class and message.
        try {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(pipAspectRatio())
                .build()
            val entered = enterPictureInPictureMode(params)
            logPipAttempt(null, entered.toString())
            if (entered) {
                pipRequested = true // reset in onPictureInPictureModeChanged
                fsLog("pip_request")
            }
        } catch (e: Exception) {
            val line = FsLog.pipAttemptLine("live", null, "error", e.javaClass.simpleName, e.message)
            Log.i("INNOVA_FS", line)
            FsDiagnostics.append(this, line)
        }
    }

    /**
     * Mirrors the last auto-enter value published by refreshPipParams. It stays false below
     * Android 12, so tryEnterPip uses the explicit request there.
     */
    private var pipAutoEnter = false
    /**
     * Set when PiP was requested or left to auto-enter. onPictureInPictureModeChanged clears it on
     * entry, and until then tryEnterPip skips further attempts.
     */
    private var pipRequested = false

    private fun logPipAttempt(guard: String?, result: String) {
        val line = FsLog.pipAttemptLine("live", guard, result)
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    /** Keeps the PiP params (ratio and auto-enter) in line with the playback state. */
    private fun refreshPipParams() {
        // Below Android 12 no params are published here; tryEnterPip builds its own params when it
        // runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Auto-enter is allowed only with a player and channel, no user pause and no adult lock,
        // the same conditions tryEnterPip checks.
        val auto = player != null &&
            currentChannel != null &&
            !userPaused &&
            !currentChannelAdultLocked()
        pipAutoEnter = auto
        try {
            setPictureInPictureParams(
                PictureInPictureParams.Builder()
                    .setAspectRatio(pipAspectRatio())
                    .setAutoEnterEnabled(auto)
                    .build()
            )
        } catch (e: Exception) {
            fsLogKv("pip_params_error", "exc" to e.javaClass.simpleName, "msg" to (e.message ?: ""))
        }
    }

    /**
     * For example, 1920x1080 gives 1920/1080, while 2560x1000 (ratio 2.56) is clamped to 239/100
     * and 400x1000 (ratio 0.4) to 100/239. With no known video size the ratio is 16:9.
     */
    private fun pipAspectRatio(): Rational {
        player?.videoSize?.takeIf { it.width > 0 && it.height > 0 }?.let {
            // Clamp into the aspect range PiP accepts.
            val ratio = it.width.toDouble() / it.height
            return when {
                ratio > 2.39 -> Rational(239, 100)
                ratio < 0.4184 -> Rational(100, 239)
                else -> Rational(it.width, it.height)
            }
        }
        return Rational(16, 9)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // On entry the request flag is cleared and all chrome is hidden. On exit the layout plan
        // for the current mode runs again and the portrait overlay is re-evaluated.
        if (isInPictureInPictureMode) {
            pipRequested = false
            fsLog("pip_enter")
            applyPipUi(entering = true)
        } else {
            fsLog("pip_exit")
            applyPipUi(entering = false)
            updatePortraitOsd()
        }
    }

    /**
     * In PiP all chrome is hidden and the video fills the window; on leaving
     * PiP the layout plan for the current mode is re-applied.
     */
    private fun applyPipUi(entering: Boolean) {
        if (entering) {
            binding.headerRow.visibility = View.GONE
            binding.chipsScroll.visibility = View.GONE
            binding.railsFrame.visibility = View.GONE
            binding.bottomNavInclude.root.visibility = View.GONE
            binding.fullscreenButton.visibility = View.GONE
            binding.fullscreenOsdHolder.visibility = View.GONE
            binding.portraitOsdHolder.visibility = View.GONE
            // The frame's parent is a LinearLayout; a full height with zero weight makes the video
            // take the whole PiP window.
            binding.previewFrame.layoutParams = (binding.previewFrame.layoutParams
                as LinearLayout.LayoutParams).apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
                weight = 0f
            }
        } else {
            // Leaving PiP runs the same plan as a settled layout for the current mode, and in
            // fullscreen the OSD is shown again.
            executePlan(fsController.isFullscreen)
            if (fsController.isFullscreen) showFsOsd()
        }
    }

    /**
     * The steps read fsController.isFullscreen at the moment they run, not the entering argument.
     * The controller must therefore already have switched state through onExpand or onBack.
     */
    private fun applyFsStep(step: FullscreenLayoutStep) {
        when (step) {
            is FullscreenLayoutStep.SetSiblingsVisible -> {
                val v = if (step.visible) View.VISIBLE else View.GONE
                binding.headerRow.visibility = v
                binding.chipsScroll.visibility = v
                binding.railsFrame.visibility = v
                binding.bottomNavInclude.root.visibility = v
            }
            is FullscreenLayoutStep.SetChromeForMode -> {
                // The fullscreen button is hidden in fullscreen and before any channel has played;
                // leaving fullscreen also hides the OSD holder.
                binding.fullscreenButton.visibility =
                    if (fsController.isFullscreen || currentChannel == null) View.GONE else View.VISIBLE
                if (!fsController.isFullscreen) binding.fullscreenOsdHolder.visibility = View.GONE
            }
            is FullscreenLayoutStep.SetFrameBounds -> {
                // In fullscreen, a zero height with weight 1 lets the frame fill whatever the
                // hidden siblings leave. In preview it gets a fixed PREVIEW_HEIGHT_DP height.
                binding.previewFrame.layoutParams =
                    if (fsController.isFullscreen) {
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                        )
                    } else {
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp(this, PREVIEW_HEIGHT_DP)
                        )
                    }
            }
            is FullscreenLayoutStep.SetImmersive -> enterImmersive()
            // This runs after applyFullscreenLayout has cleared the pending flag. If the frame
            // still has its old size, the layout listener from onCreate resizes it again after the
            // next measure.
            FullscreenLayoutStep.ApplyAspectToFrame -> applyFrameAspectSize()
            FullscreenLayoutStep.ShowOsd -> showFsOsd()
            // Orientation requests are issued by requestFullscreenOrientation
            // and requestPreviewOrientation.
            is FullscreenLayoutStep.RequestOrientation -> Unit
        }
    }

    /** Refreshes the fullscreen OSD once the frame has been laid out again. */
    private fun armFsSettleWork() {
        // The listener removes itself on its first callback. It fires after the layout pass caused
        // by the plan's new parameters, so the OSD is refreshed once per settle.
        val frame = binding.previewFrame
        frame.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    frame.removeOnLayoutChangeListener(this)
                    if (!fsController.isFullscreen) return
                    updateFsInfo()
                    loadFsEpg()
                    handler.removeCallbacks(fsTick)
                    // The programme progress tick restarts one second after the refreshed OSD is
                    // filled.
                    handler.postDelayed(fsTick, 1000)
                }
            }
        )
    }

    // --- exit -------------------------------------------------------------

    /** Leaves fullscreen through the controller's back handling. */
    private fun exitViaBack() {
        // Only an EXIT_FULLSCREEN answer from the controller starts the rotation back to portrait.
        if (fsController.onBack() == LiveUiAction.EXIT_FULLSCREEN) requestPreviewOrientation()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // In fullscreen, back leaves fullscreen instead of closing the screen.
        if (fsController.isFullscreen) exitViaBack() else super.onBackPressed()
    }

    // --- immersive --------------------------------------------------------

    private fun enterImmersive() {
        ImmersiveMode.enter(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        fsLogLifecycle("focus")
        // Immersive mode is entered again when focus returns, for example after a dialog closes,
        // since system bars may have come back meanwhile.
        if (hasFocus) enterImmersive()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation alone never changes the fullscreen state.
        check(fsController.onRotate() == LiveUiAction.NONE)
        val nowLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (nowLandscape) {
            fsLog("rotate_landscape")
        } else {
            fsLog("rotate_portrait")
        }

        // A pending expand/exit settles once the orientation matches its target.
        if (fsSettlePending) {
            // A pending request settles only when the new orientation matches the controller
            // state. For example, during an exit, a configuration still reporting landscape is
            // ignored and the fallback keeps waiting.
            val entering = fsController.isFullscreen
            if (entering == nowLandscape) {
                applyFullscreenLayout(entering = entering)
                return
            }
        }
        // Outside a settle, or while the orientation does not match yet, only the forced-ratio
        // frame is resized.
        if (forcedAspectRatio > 0f) {
            applyFrameAspectSize()
        }
    }

    // --- fullscreen OSD ---------------------------------------------------

    private fun wireFullscreenOsd(root: View) {
        // Called once from onCreate; the views found here back the nullable OSD fields.
        osdLogo = root.findViewById(R.id.rbPhLogo)
        osdName = root.findViewById(R.id.rbPhName)
        osdCategory = root.findViewById(R.id.rbPhCategory)
        osdResolution = root.findViewById(R.id.rbPhResolution)
        osdNow = root.findViewById(R.id.rbPhNow)
        osdNext = root.findViewById(R.id.rbPhNextProg)
        osdProgramProgress = root.findViewById(R.id.rbPhProgramProgress)
        osdPlayPause = root.findViewById(R.id.rbPhPlayPause)
        osdFav = root.findViewById(R.id.rbPhFav)
        osdLevel = root.findViewById(R.id.rbPhLevel)

        // VOD rows are never visible in live fullscreen.
        root.findViewById<View>(R.id.rbPhSeekRow).visibility = View.GONE
        root.findViewById<View>(R.id.rbPhBack10).visibility = View.GONE
        root.findViewById<View>(R.id.rbPhFwd10).visibility = View.GONE

        // The close button takes the same path as the back key, so the controller decides whether
        // an exit starts.
        root.findViewById<Button>(R.id.rbPhClose).setOnClickListener { exitViaBack() }
        root.findViewById<Button>(R.id.rbPhEpg).setOnClickListener { showEpgDialog() }
        osdFav?.setOnClickListener { toggleFavorite() }
        root.findViewById<Button>(R.id.rbPhSearch).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        root.findViewById<Button>(R.id.rbPhSubs)
            .setOnClickListener { showTracksDialog(C.TRACK_TYPE_TEXT) }
        root.findViewById<Button>(R.id.rbPhAudio)
            .setOnClickListener { showTracksDialog(C.TRACK_TYPE_AUDIO) }
        root.findViewById<Button>(R.id.rbPhRes)
            .setOnClickListener { showTracksDialog(C.TRACK_TYPE_VIDEO) }
        root.findViewById<Button>(R.id.rbPhAspect).setOnClickListener { showAspectDialog() }
        // Previous and next zap within the current channel's category, wrapping at both ends.
        root.findViewById<Button>(R.id.rbPhPrev).setOnClickListener { fsZapStep(-1) }
        root.findViewById<Button>(R.id.rbPhNext).setOnClickListener { fsZapStep(1) }
        root.findViewById<Button>(R.id.rbPhPip).setOnClickListener { tryEnterPip() }
        osdPlayPause?.setOnClickListener { togglePlayPause() }
    }

    private fun showFsOsd() {
        // Outside fullscreen this does nothing. Otherwise it shows the holder, restarts the
        // four-second hide timer and refreshes the programme lines.
        if (!fsController.isFullscreen) return
        fsOsdVisible = true
        binding.fullscreenOsdHolder.visibility = View.VISIBLE
        resetFsHideTimer()
        updateFsProgramTexts()
    }

    private fun hideFsOsd() {
        fsOsdVisible = false
        binding.fullscreenOsdHolder.visibility = View.GONE
        // Hiding also removes the pending auto-hide.
        handler.removeCallbacks(hideFsOsdRunnable)
    }

    private fun toggleFsOsd() {
        if (fsOsdVisible) hideFsOsd() else showFsOsd()
    }

    private fun resetFsHideTimer() {
        // Removing before posting keeps a single pending hide, four seconds after the latest
        // interaction.
        handler.removeCallbacks(hideFsOsdRunnable)
        handler.postDelayed(hideFsOsdRunnable, 4000L)
    }

    private fun updateFsInfo() {
        // Name, category, logo, favourite star and play icon are rebuilt for the current channel.
        // The category line collapses when no loaded category matches.
        val ch = currentChannel
        osdName?.text = ch?.name.orEmpty()
        val category = categories.firstOrNull { it.id == ch?.categoryId }
        osdCategory?.text = category?.name.orEmpty()
        osdCategory?.visibility =
            if (osdCategory?.text.isNullOrBlank()) View.GONE else View.VISIBLE
        // The resolution is cleared for the new channel; onVideoSizeChanged fills it once the
        // stream reports a size.
        osdResolution?.text = ""
        if (ch != null) osdLogo?.let { ImageLoader.loadInto(it, ch.iconUrl) }
        updateFsFavoriteButton()
        updateFsPlayPauseIcon()
    }

    private fun updateFsFavoriteButton() {
        // Shows a filled star in the accent color when the channel is a live favourite, otherwise
        // an outline star.
        val isFav = currentChannel?.let {
            FavoritesStore.isFavorite(this, "live", it.id)
        } == true
        osdFav?.text = if (isFav) "\u2605" else "\u2606"
        osdFav?.setTextColor(
            ContextCompat.getColor(
                this,
                if (isFav) R.color.innova_accent else R.color.innova_text_primary,
            )
        )
    }

    private fun toggleFavorite() {
        val ch = currentChannel ?: return
        // Favourites are stored with the "live" kind, the channel id, its name and its icon; the
        // star is redrawn from the store afterwards.
        FavoritesStore.toggle(
            this,
            FavoriteEntry("live", ch.id, ch.name, ch.iconUrl)
        )
        updateFsFavoriteButton()
        resetFsHideTimer()
    }

    private fun updateFsPlayPauseIcon() {
        // The icon follows isPlaying, so a buffering stream shows "play".
        osdPlayPause?.text =
            getString(if (player?.isPlaying == true) R.string.rb_b_pause else R.string.rb_b_play)
    }

    private fun updatePortraitOsd() {
        // The portrait overlay is hidden in fullscreen and in PiP.
        if (
            fsController.isFullscreen ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode)
        ) {
            binding.portraitOsdHolder.visibility = View.GONE
            return
        }

        val p = player
        // The overlay shows only with both a channel and a player.
        val hasChannel = currentChannel != null && p != null
        // A paused stream keeps the overlay up; otherwise it follows the
        // tap-reveal timer.
        val showPersistent = hasChannel &&
            p?.isPlaying != true &&
            p?.playWhenReady == false
        val show = hasChannel && (portraitOsdVisible || showPersistent)
        binding.portraitOsdHolder.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            binding.pvChannelName.text = currentChannel?.name.orEmpty()
            binding.pvPlayPause.text = getString(
                if (p?.isPlaying == true) R.string.rb_b_pause else R.string.rb_b_play,
            )
        }
    }

    private fun showPortraitOsd() {
        // A tap in portrait reveals the overlay for PORTRAIT_OSD_HIDE_MS (3 s), restarting the
        // timer on each tap.
        if (fsController.isFullscreen || currentChannel == null) return
        portraitOsdVisible = true
        updatePortraitOsd()
        handler.removeCallbacks(hidePortraitOsdRunnable)
        handler.postDelayed(hidePortraitOsdRunnable, PORTRAIT_OSD_HIDE_MS)
    }

    private fun fsZapStep(delta: Int) {
        val ch = currentChannel ?: return
        // Zapping stays inside the channel's category. When that category has fewer than two
        // channels, the whole list is used instead.
        val list = allChannels.filter { it.categoryId == ch.categoryId }
            .let { if (it.size < 2) allChannels else it }
        if (list.isEmpty()) return
        val index = list.indexOfFirst { it.id == ch.id }
        if (index < 0) return
        // Adding list.size keeps the index non-negative. With 5 channels, index 0 and delta -1
        // give (0 - 1 + 5) % 5 = 4, the last one. Zapping goes through playChannel, so adult
        // channels still pass the gate.
        playChannel(list[(index + delta + list.size) % list.size])
        showFsOsd()
    }

    private fun loadFsEpg() {
        val ch = currentChannel ?: return
        // Programmes are requested from one hour back to four hours ahead. Failures yield an empty
        // list, which clears now/next for this channel.
        lifecycleScope.launch {
            val now = System.currentTimeMillis() / 1000
            val programs = withContext(Dispatchers.IO) {
                runCatching { Catalog.epgPrograms(this@PhoneLiveActivity, ch, now - 3600, now + 4 * 3600) }
                    .getOrDefault(emptyList())
            }
            // If the user zapped while the request was running, the result belongs to an old
            // channel and is dropped.
            if (currentChannel?.id != ch.id) return@launch
            fsEpgCurrent = programs.firstOrNull { it.covers(now) }
            fsEpgNext = programs.firstOrNull {
                // The next programme is the first one starting at or after the current one's stop.
                // Without a current programme, it is the first starting at or after now.
                it.startEpochSeconds >= (fsEpgCurrent?.stopEpochSeconds ?: now)
            }
            if (fsOsdVisible) updateFsProgramTexts()
        }
    }

    private fun updateFsProgramTexts() {
        val now = System.currentTimeMillis() / 1000
        // Without a current programme the "no EPG" text is shown; without a next programme that
        // line is left empty.
        osdNow?.text = fsEpgCurrent?.let {
            getString(R.string.rb_b_now_label) + ": " + it.title
        } ?: getString(R.string.guide_no_epg)
        osdNext?.text = fsEpgNext?.let {
            getString(R.string.rb_b_next_label) + ": " +
                timeFormat.format(Date(it.startEpochSeconds * 1000)) + " " + it.title
        } ?: ""
        updateFsProgramProgress(now)
    }

    private fun updateFsProgramProgress(now: Long = System.currentTimeMillis() / 1000) {
        // The progress is scaled by 100 into the bar's value, so 0.375 becomes 37; it shows 0
        // without a current programme.
        val progress = fsEpgCurrent?.progressAt(now) ?: 0f
        osdProgramProgress?.progress = (progress * 100).toInt()
    }

    private fun showEpgDialog() {
        val ch = currentChannel ?: return
        // The auto-hide is paused while the dialog loads and is open, and restarted once it is
        // shown.
        handler.removeCallbacks(hideFsOsdRunnable)
        lifecycleScope.launch {
            val now = System.currentTimeMillis() / 1000
            val programs = withContext(Dispatchers.IO) {
                // The dialog covers one hour back to eight hours ahead. It drops finished
                // programmes and lists at most 12 as display-only rows, since there is no item
                // listener.
                runCatching { Catalog.epgPrograms(this@PhoneLiveActivity, ch, now - 3600, now + 8 * 3600) }
                    .getOrDefault(emptyList())
            }.filter { it.stopEpochSeconds > now }.take(12)
            val builder = AlertDialog.Builder(this@PhoneLiveActivity).setTitle(ch.name)
            if (programs.isEmpty()) {
                builder.setMessage(R.string.guide_no_epg)
            } else {
                builder.setItems(
                    programs.map {
                        "${timeFormat.format(Date(it.startEpochSeconds * 1000))} - " +
                            "${timeFormat.format(Date(it.stopEpochSeconds * 1000))}  ${it.title}"
                    }.toTypedArray(),
                    null,
                )
            }
            builder.setPositiveButton(android.R.string.ok, null).show()
            resetFsHideTimer()
        }
    }

    // --- fullscreen tracks / aspect ---------------------------------------

    private class TrackEntry(
        val label: String,
        val group: TrackGroup?,
        val index: Int,
        val selected: Boolean,
        val special: Int, // 0 = real track, 1 = subtitles off, 2 = ABR auto
    )

    /**
     * Builds the rows for one track type. Subtitles get an "off" row and video an "auto" row,
     * placed before the supported tracks of the current tracks. The first row marked selected is
     * ticked, or row 0 if none is.
     */
    private fun showTracksDialog(type: Int) {
        val p = player ?: return
        handler.removeCallbacks(hideFsOsdRunnable)
        val entries = mutableListOf<TrackEntry>()
        if (type == C.TRACK_TYPE_TEXT) {
            entries += TrackEntry(
                getString(R.string.rb_b_subtitles_off), null, -1, textTracksDisabled, 1,
            )
        }
        if (type == C.TRACK_TYPE_VIDEO) {
            entries += TrackEntry(
                getString(R.string.rb_b_resolution_auto), null, -1, !videoOverrideActive, 2,
            )
        }
        for (group in p.currentTracks.groups) {
            if (group.type != type) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                val selected = when (type) {
                    // A video track is ticked only while a manual override is active; otherwise
                    // the "auto" row is ticked even though the player has selected a track.
                    C.TRACK_TYPE_VIDEO -> videoOverrideActive && group.isTrackSelected(i)
                    C.TRACK_TYPE_TEXT -> !textTracksDisabled && group.isTrackSelected(i)
                    else -> group.isTrackSelected(i)
                }
                entries += TrackEntry(
                    trackLabel(format, type, i), group.mediaTrackGroup, i, selected, 0,
                )
            }
        }
        val realTracks = entries.filter { it.special == 0 }
        /**
         * With no real track of this type, only a toast appears, even though the "off" or "auto"
         * row exists.
         */
        if (realTracks.isEmpty()) {
            Toast.makeText(this, R.string.rb_b_no_tracks, Toast.LENGTH_SHORT).show()
            resetFsHideTimer()
            return
        }
        val checked = entries.indexOfFirst { it.selected }.coerceAtLeast(0)
        val titleRes = when (type) {
            C.TRACK_TYPE_AUDIO -> R.string.rb_b_action_audio
            C.TRACK_TYPE_VIDEO -> R.string.rb_b_action_resolution
            else -> R.string.rb_b_action_subtitles
        }
        AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setSingleChoiceItems(
                entries.map { it.label }.toTypedArray(), checked,
            ) { dialog, which ->
                applyTrackChoice(type, entries[which])
                dialog.dismiss()
                resetFsHideTimer()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> resetFsHideTimer() }
            .show()
    }

    private fun applyTrackChoice(type: Int, entry: TrackEntry) {
        val p = player ?: return
        // The change is built on the current parameters, so choices for other track types stay as
        // they are.
        val params = p.trackSelectionParameters.buildUpon()
        when (entry.special) {
            1 -> {
                // The "off" row disables the text track type and leaves any text override in
                // place.
                params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                textTracksDisabled = true
            }
            2 -> {
                // The "auto" row removes the manual video override, so adaptive selection takes
                // over again.
                params.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                videoOverrideActive = false
            }
            else -> {
                val group = entry.group ?: return
                if (type == C.TRACK_TYPE_TEXT) {
                    params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    textTracksDisabled = false
                }
                if (type == C.TRACK_TYPE_VIDEO) videoOverrideActive = true
                // setOverrideForType replaces any earlier override of the same type. Picking a
                // subtitle track also re-enables the text type first.
                params.setOverrideForType(
                    TrackSelectionOverride(group, listOf(entry.index))
                )
            }
        }
        p.trackSelectionParameters = params.build()
    }

    private fun trackLabel(format: Format, type: Int, index: Int): String {
        // Blank labels and languages count as missing. A language code becomes its display name in
        // the default locale; a failed or blank result is dropped.
        val label = format.label?.takeIf { it.isNotBlank() }
        val language = format.language?.takeIf { it.isNotBlank() }?.let {
            runCatching { Locale(it).displayLanguage }.getOrNull()?.takeIf(String::isNotBlank)
        }
        return when (type) {
            C.TRACK_TYPE_AUDIO -> {
                // For audio the label is used, or the language when there is no label, followed by
                // the channel count. For example, language "de" and 2 channels give "German ·
                // 2ch".
                val parts = mutableListOf<String>()
                label?.let(parts::add) ?: language?.let(parts::add)
                if (format.channelCount > 0 && format.channelCount != Format.NO_VALUE) {
                    parts += "${format.channelCount}ch"
                }
                parts.joinToString(" \u00b7 ").ifBlank {
                    getString(R.string.rb_b_track_default, index + 1)
                }
            }
            // For video the size and the bitrate in Mbps are joined. For example, 1920x1080 at 5
            // 000 000 bps gives "1920x1080 · 5.0 Mbps". With neither known, the label, the
            // language or "track N" is used, where N = index + 1.
            C.TRACK_TYPE_VIDEO -> buildString {
                if (format.width > 0 && format.height > 0) {
                    append("${format.width}x${format.height}")
                }
                if (format.bitrate > 0) {
                    if (isNotEmpty()) append(" \u00b7 ")
                    append("%.1f Mbps".format(Locale.US, format.bitrate / 1_000_000.0))
                }
            }.ifBlank { label ?: language ?: getString(R.string.rb_b_track_default, index + 1) }
            else -> label ?: language ?: getString(R.string.rb_b_track_default, index + 1)
        }
    }

    private fun showAspectDialog() {
        handler.removeCallbacks(hideFsOsdRunnable)
        val options = listOf(
            "fit" to R.string.rb_b_aspect_fit,
            "zoom" to R.string.rb_b_aspect_zoom,
            "fill" to R.string.rb_b_aspect_fill,
            "ar169" to R.string.rb_b_aspect_169,
            "ar43" to R.string.rb_b_aspect_43,
        )
        // A stored mode missing from the list ticks the first row, "fit".
        val checked = options.indexOfFirst { it.first == PlaybackSettings.aspectMode(this) }
            .coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.rb_b_aspect_title)
            .setSingleChoiceItems(
                options.map { getString(it.second) }.toTypedArray(), checked
            ) { dialog, which ->
                PlaybackSettings.setAspectMode(this, options[which].first)
                applyAspectMode()
                dialog.dismiss()
                resetFsHideTimer()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> resetFsHideTimer() }
            .show()
    }

    /**
     * Applies the stored aspect mode: fit/zoom/fill map onto the player's
     * resize mode, ar169/ar43 force a centred ratio on the video holder.
     */
    private fun applyAspectMode() {
        // The forced modes keep RESIZE_MODE_FIT inside a holder that is sized to the ratio, so the
        // video is fitted within the forced shape.
        val (resize, ratio) = when (PlaybackSettings.aspectMode(this)) {
            "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM to 0f
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL to 0f
            "ar169" -> AspectRatioFrameLayout.RESIZE_MODE_FIT to (16f / 9f)
            "ar43" -> AspectRatioFrameLayout.RESIZE_MODE_FIT to (4f / 3f)
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT to 0f // fit
        }
        binding.previewPlayer.resizeMode = resize
        forcedAspectRatio = ratio
        applyFrameAspectSize()
    }

    /**
     * Sizes the video holder to [forcedAspectRatio], fitted and centred
     * inside the preview frame, or back to match-parent when no ratio is
     * forced. Skipped while a rotation settle is pending.
     */
    private fun applyFrameAspectSize() {
        // No sizing happens while a rotation is pending, since the frame still has its old size;
        // the settled layout and the layout listener size it afterwards.
        if (fsSettlePending) return
        val parentWidth = binding.previewFrame.width
        val parentHeight = binding.previewFrame.height
        // Before the first layout the frame has no size; the layout listener added in onCreate
        // calls this again once it has one.
        if (parentWidth <= 0 || parentHeight <= 0) return
        val lp = binding.videoHolder.layoutParams as? FrameLayout.LayoutParams ?: return
        val ratio = forcedAspectRatio
        // With no ratio forced, the holder returns to match-parent, and only if it is not already
        // there.
        if (ratio <= 0f) {
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT ||
                lp.height != ViewGroup.LayoutParams.MATCH_PARENT
            ) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                lp.gravity = Gravity.CENTER
                binding.videoHolder.layoutParams = lp
            }
            return
        }
        // The width is fitted first, then the height if it overflows. A 2340x1080 frame at 16/9
        // gives a height of 1316, which exceeds 1080, so the result is 1920x1080. A 1080x578 frame
        // at 4/3 gives 770x578.
        var width = parentWidth
        var height = (parentWidth / ratio).toInt()
        if (height > parentHeight) {
            height = parentHeight
            width = (parentHeight * ratio).toInt()
        }
        // Parameters are assigned only when the size changes, because each assignment triggers a
        // layout that calls this method again through the frame's listener.
        if (lp.width != width || lp.height != height) {
            lp.width = width
            lp.height = height
            lp.gravity = Gravity.CENTER
            binding.videoHolder.layoutParams = lp
        }
    }

    private fun showLevel(text: String) {
        val view = osdLevel ?: return
        view.text = text
        view.visibility = View.VISIBLE
        handler.removeCallbacks(hideLevelRunnable)
        // The readout disappears 900 ms after the last level change.
        handler.postDelayed(hideLevelRunnable, 900L)
    }

    // --- touch interaction: portrait reveal, fullscreen gestures ---------

    /**
     * A tap reveals the portrait controls, or toggles the OSD in fullscreen.
     * In fullscreen a vertical drag changes brightness (left half) or volume
     * (right half).
     */
    private val videoTouchListener = View.OnTouchListener { view, event ->
        when (event.action) {
            // Returning true claims the gesture so move and up events arrive. A window brightness
            // below 0 means "follow the system", so drags then start from 0.5.
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                touchDownY = event.y
                touchMoved = false
                touchStartBrightness = window.attributes.screenBrightness
                    .takeIf { it >= 0f } ?: 0.5f
                touchStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                if (fsController.isFullscreen) {
                    // A positive deltaY means the finger moved up. Movements of 24 px or less
                    // still count as a tap.
                    val deltaY = (touchDownY - event.y)
                    if (abs(deltaY) > 24f) {
                        touchMoved = true
                        // The drag is scaled by the view height. On a 1000 px view, dragging 300
                        // px up adds 0.3 brightness, or 0.3 × max volume steps. For example, with
                        // 15 steps and a start of 7, that gives 11.5, rounded to 12, shown as 80%.
                        val delta = deltaY / view.height.coerceAtLeast(1)
                        if (touchDownX < view.width / 2f) {
                            // Brightness never goes below 0.01, so a full drag down cannot turn
                            // the screen completely dark.
                            val brightness = (touchStartBrightness + delta).coerceIn(0.01f, 1f)
                            val attrs = window.attributes
                            attrs.screenBrightness = brightness
                            window.attributes = attrs
                            showLevel(getString(R.string.rb_b_brightness, (brightness * 100).roundToInt()))
                        } else {
                            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            val volume = (touchStartVolume + (delta * max)).roundToInt()
                                .coerceIn(0, max)
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                            showLevel(getString(R.string.rb_b_volume, if (max > 0) volume * 100 / max else 0))
                        }
                    }
                    true
                } else {
                    // Outside fullscreen, move events are not consumed and do not change any
                    // level.
                    false
                }
            }
            MotionEvent.ACTION_UP -> {
                // Only a touch that never crossed the drag threshold counts as a tap.
                if (!touchMoved) {
                    if (fsController.isFullscreen) toggleFsOsd() else showPortraitOsd()
                }
                true
            }
            else -> false
        }
    }

    // --- lifecycle --------------------------------------------------------

    override fun onResume() {
        super.onResume()
        fsLogLifecycle("resume")
        // Playback is restored first, then immersive mode; in fullscreen the progress tick stopped
        // by onPause starts again.
        resumePlayback()
        enterImmersive()
        if (fsController.isFullscreen) {
            handler.removeCallbacks(fsTick)
            handler.postDelayed(fsTick, 1000)
        }
    }

    /**
     * Restores playback when the screen returns to the foreground:
     * re-prepares a stopped or surface-less player, resumes one not set to
     * play, and leaves an intentional user pause alone.
     */
    private fun resumePlayback() {
        val p = player ?: return
        val channel = currentChannel ?: return
        val surfaceLost = lastSurfaceWidth == 0 || lastSurfaceHeight == 0
        // The player counts as broken when it is idle, ended or has lost its surface; the policy
        // decides between reloading, resuming and doing nothing.
        val broken = p.playbackState == Player.STATE_IDLE ||
            p.playbackState == Player.STATE_ENDED || surfaceLost
        // A lost surface while the player state is otherwise healthy gets its own log line,
        // because the state alone would not explain the reload.
        if (surfaceLost && p.playbackState != Player.STATE_IDLE &&
            p.playbackState != Player.STATE_ENDED
        ) fsLog("resume_surface_lost")
        when (LiveResumePolicy.onForeground(
            userPaused,
            true,
            broken,
            p.playWhenReady,
        )) {
            LiveResumeAction.REPREPARE -> {
                // The adult lock is read again on each foreground return, and a locked channel is
                // stopped instead of reloaded or resumed.
                if (currentChannelAdultLocked()) {
                    fsLog("resume_adult_blocked")
                    blockAdultContinuation()
                } else {
                    fsLog("resume_reprepare")
                    playPreview(channel)
                }
            }
            LiveResumeAction.PLAY -> {
                if (currentChannelAdultLocked()) {
                    fsLog("resume_adult_blocked")
                    blockAdultContinuation()
                } else {
                    p.play()
                    fsLogKv("pwr_set", "origin" to "resume", "pwr" to true)
                    fsLog("resume_play")
                }
            }
            LiveResumeAction.NONE -> {
                // No action means either the user paused or the stream is already set to play;
                // only the pause case is logged.
                if (userPaused) fsLog("resume_user_paused")
            }
        }
        updatePortraitOsd()
    }

    override fun onPause() {
        // A pause while a rotation settle is pending is logged separately.
        fsLogLifecycle(if (fsSettlePending) "pause_spurious" else "pause")
        super.onPause()
        // The tick stops in the background; onResume restarts it in fullscreen.
        handler.removeCallbacks(fsTick)
    }

    override fun onStop() {
        fsLogLifecycle("stop")
        super.onStop()
    }

    override fun onDestroy() {
        // Only a finishing destroy clears the playing flag. A destroy for recreation keeps it, so
        // the next load can restore the channel.
        if (isFinishing) {
            // Leaving the screen ends the live session, so the channel is
            // not restored on the next visit.
            liveSessionPrefs().edit().putBoolean(LIVE_KEY_PLAYING, false).apply()
        }
        fsLogLifecycleKv("destroy", "finishing" to isFinishing)
        if (player != null) fsLog("player_released")
        // Pending callbacks are removed before the player is released, so no timer runs against a
        // released or null player.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        // The keep-screen-on flag is cleared directly, since the player listener no longer fires
        // after release.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    private fun syncKeepScreenOn() {
        val p = player
        // The window stays awake only when a player exists and KeepScreenPolicy accepts its
        // play-when-ready value and state.
        val keepAwake = p != null &&
            KeepScreenPolicy.keepScreenOn(p.playWhenReady, p.playbackState)
        if (keepAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // --- remember last live channel --------------------------------------

    private fun liveSessionPrefs() = getSharedPreferences("innova_live_session", MODE_PRIVATE)

    private fun rememberLiveSession(channel: LiveChannel) {
        // Without an active source nothing is written. Otherwise the flag, the source id and the
        // channel id are stored together, so a restore can check that they match.
        val sourceId = Catalog.activeSource(this)?.id ?: return
        liveSessionPrefs().edit()
            .putBoolean(LIVE_KEY_PLAYING, true)
            .putString(LIVE_KEY_SOURCE, sourceId)
            .putLong(LIVE_KEY_CHANNEL, channel.id)
            .apply()
    }

    private fun maybeRestoreLastChannel(activeSourceId: String) {
        // A restore happens only when nothing is playing yet, for example on a fresh load.
        if (currentChannel != null) return
        val prefs = liveSessionPrefs()
        // -1 is the default when no channel was saved, and the channel lookup then finds nothing.
        val channelId = prefs.getLong(LIVE_KEY_CHANNEL, -1L)
        val channel = allChannels.firstOrNull { it.id == channelId }
        if (LiveResumePolicy.shouldRestoreLastChannel(
                prefs.getBoolean(LIVE_KEY_PLAYING, false),
                prefs.getString(LIVE_KEY_SOURCE, null),
                activeSourceId,
                channel != null,
            ) && channel != null
        ) {
            fsLog("restore_last")
            // A restored adult channel passes through the same parental gate as a tap on it.
            if (channel.categoryId in adultLiveCategoryIds) {
                ParentalGate.ensureAdultPlayback(
                    this,
                    "live",
                    "preview",
                ) { playPreview(channel) }
            } else {
                playPreview(channel)
            }
        }
    }

    private companion object {
        /**
         * The maximum number of cards per rail and of category chips after the "all" chip, and the
         * preview height in dp.
         */
        const val RAIL_LIMIT = 15
        const val CHIP_LIMIT = 8
        const val PREVIEW_HEIGHT_DP = 210

        /**
         * Timings: the settle fallback period, the pause between EPG requests, and the portrait
         * overlay auto-hide, all in milliseconds.
         */
        const val FS_SETTLE_FALLBACK_MS = 600L
        const val EPG_GAP_MS = 120L
        const val PORTRAIT_OSD_HIDE_MS = 3000L

        /**
         * Keys in the live-session preferences: the playing flag, the source id and the channel id
         * of the last played channel.
         */
        const val LIVE_KEY_PLAYING = "playing"
        const val LIVE_KEY_SOURCE = "source_id"
        const val LIVE_KEY_CHANNEL = "channel_id"
    }
}
