package com.dratatix.player.ui

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Rational
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.AdultContent
import com.dratatix.player.data.AdultGatePolicy
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.KeepScreenPolicy
import com.dratatix.player.data.LastLiveChannel
import com.dratatix.player.data.LastLiveRestore
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.LiveSessionState
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.data.PipAspect
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.data.SectionVisibility
import com.dratatix.player.data.XtreamCategory
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Player en directo con categorías, canales, previsualización y guía.
 *
 * TV/tablet/PC: la lista de categorías es una columna estrecha a la
 * izquierda; al enfocar una categoría se cargan sus canales; junto a la
 * lista están el reproductor de vista previa, los botones de acción y la
 * guía (now/next). Pulsar el canal ya sintonizado abre [PlayerActivity]
 * a pantalla completa.
 *
 * Phone: selector de categorías en franja horizontal desplazable; lista
 * de canales con previsualización arriba; el botón "Expandir", un doble
 * toque sobre la previsualización o un segundo toque sobre el mismo canal
 * expanden a pantalla completa.
 */
class LiveActivity : AppCompatActivity() {

    /**
     * Channel list present in both layouts; rebound with a fresh adapter whenever the shown list
     * changes.
     */
    private lateinit var chanList: RecyclerView
    /**
     * Category rail; stays null on phones because only wireTvChrome assigns it.
     */
    private var catList: RecyclerView? = null
    /**
     * Adapter currently bound to chanList; set to null when a category loads with no channels, so
     * toggleFavorite's refresh becomes a no-op.
     */
    private var channelAdapter: LiveChannelRbAdapter? = null
    private var categoryAdapter: CategoryRbAdapter? = null
    /**
     * Categories left after SectionVisibility hides names; the rail search filters from this list
     * and phone chips are built from it.
     */
    private var allCategories: List<XtreamCategory> = emptyList()
    /**
     * Selected category; also set when an adult category is parked, so a channel load still
     * running for another category sees a mismatch and drops its result.
     */
    private var currentCategory: XtreamCategory? = null
    /**
     * Unfiltered channels of the current category; applyChannelFilter always filters from this
     * list, never from shownChannels.
     */
    private var currentChannels: List<LiveChannel> = emptyList()
    /**
     * Ids of adult categories, computed from the full category list before hidden names are
     * removed.
     */
    private var adultLiveCategoryIds: Set<String> = emptySet()
    /**
     * Pending 220 ms focus debounce on the category rail; cancelled by a click or by refocusing
     * the loaded category.
     */
    private var categorySettleJob: Job? = null
    /**
     * Running channel fetch; cancelled at the start of each loadChannels so that only the latest
     * request can bind.
     */
    private var channelsJob: Job? = null
    /**
     * Phone chip strip; null on TV, which turns renderChips into a no-op.
     */
    private var chipContainer: LinearLayout? = null
    private lateinit var emptyView: TextView

    // Media column — previsualización viva.
    private var previewPlayer: ExoPlayer? = null
    /**
     * Surface of the preview; its height is forced to 16:9 of its width in buildPreviewPlayer.
     */
    private lateinit var previewView: PlayerView
    private lateinit var previewName: TextView
    private lateinit var previewNow: TextView
    private lateinit var previewNext: TextView
    /**
     * Progress of the current programme as 0–100, computed from EpgProgram.progressAt.
     */
    private lateinit var previewProgress: ProgressBar
    /**
     * Holds the guide rows built by renderEpgList or the single placeholder row from epgRow.
     */
    private lateinit var epgContainer: LinearLayout
    private lateinit var btnFavorite: Button
    private lateinit var btnCatchUp: Button
    /**
     * Debounced guide fetch for an explored (focused but not tuned) channel.
     */
    private var exploreEpgJob: Job? = null

    /**
     * Channel the preview owns; also set for adult-locked channels shown behind the lock, so the
     * lock tap, PiP guard and PIN callback know which channel is meant.
     */
    private var previewChannel: LiveChannel? = null
    /**
     * Programme airing on previewChannel, used for programStopMs when the panel shows another
     * channel.
     */
    private var currentProgram: EpgProgram? = null
    /**
     * Debounced tune job; cancelled on every channel change and before a fullscreen hand-off so a
     * late tune cannot override it.
     */
    private var previewJob: Job? = null
    /**
     * Guide fetch for the tuned channel; it writes now/next and, if the panel still shows that
     * channel, the guide list.
     */
    private var epgJob: Job? = null

    /** Panel EPG slot — canal auto-tuneado o foco explorador. */
    private var panelChannel: LiveChannel? = null
    /**
     * Programme airing on panelChannel; openFullscreen prefers it over currentProgram when the
     * panel shows the channel being opened.
     */
    private var panelProgram: EpgProgram? = null
    /**
     * Derived from the layout: the phone layout is the one holding rbChipRow.
     */
    private var isPhone = false
    /**
     * Raw text of the channel search box; applyChannelFilter trims and normalises it.
     */
    private var channelSearchQuery = ""
    /**
     * Exactly the list bound to channelAdapter, so adapter positions used for focus index into it
     * and not into currentChannels.
     */
    private var shownChannels: List<LiveChannel> = emptyList()
    /** Stream of the last viewed channel, to be restored once its category loads. */
    private var pendingRestoreStreamId: Long? = null
    /**
     * Position to focus on the first load; -1 means no restored channel and focus goes to row 0.
     */
    private var restoredFocusIndex = -1
    /**
     * Makes the automatic first focus happen once per Activity, not on every category change.
     */
    private var firstChannelFocusDone = false

    /** Guard against stacking two adult PIN prompts from preview + fullscreen paths. */
    private var adultGateOpen = false
    /**
     * Set just before PlayerActivity starts: onPause then detaches the surface, onStop skips
     * pausing, and onResume clears it.
     */
    private var openingFullscreen = false

    /** Lock overlay on the live preview when the focused channel is adult and
     * adult visibility is off. Tap re-prompts the PIN. */
    private var lockOverlay: TextView? = null

    // Modo imagen-en-imagen (sólo el reproductor de vista previa en vivo).
    private var inPip = false
    /** Se pidió entrar a PiP y aún no hay confirmación (asíncrona). Se limpia en
     * onPictureInPictureModeChanged, o en onResume si la entrada no ocurrió. */
    private var pipRequested = false
    /**
     * Whether the system may enter PiP on its own (API 31+); recomputed in refreshPipParams from
     * the player state and the lock.
     */
    private var pipAutoEnter = false
    /**
     * Whether the preview should be playing across PiP; set on an attempt, changed by the PiP
     * play/pause action, and read to resume after exit or a failed entry.
     */
    private var pipWasPlaying = false
    /** La señal reproducía al pedir PiP; al confirmarse la entrada se reanuda
     * si quedó pausada. */
    private var pipEntryPlaying = false
    /**
     * View → its visibility before PiP hid it; replayed and cleared on exit.
     */
    private val pipChromeHidden = mutableMapOf<View, Int>()
    /**
     * View → its layout height before PiP stretched it to MATCH_PARENT; replayed and cleared on
     * exit.
     */
    private val pipHeightsSaved = mutableMapOf<View, Int>()
    /**
     * Makes onDestroy unregister only a receiver that was registered.
     */
    private var pipReceiverRegistered = false

    /**
     * 24-hour start times for the next line and guide rows, in the device locale.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Channel of the previous phone tap; -1 means no tap yet, so the first tap can never count as
     * a second one.
     */
    private var lastPhoneTapChannelId = -1L
    private var lastPhoneTapMs = 0L

    /**
     * Each callback first re-evaluates the keep-screen-on flag; the extra diagnostics are written
     * only while in PiP.
     */
    private val previewStateListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            syncKeepScreenOn()
            if (inPip) fsLogPreview("state=" + FsLog.stateName(playbackState))
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            syncKeepScreenOn()
            if (inPip) {
                fsLogPreview("pwr=$playWhenReady reason=$reason")
                // The PiP remote action shows pause or play from playWhenReady, so it must be
                // rebuilt on every change of it.
                updatePipActions()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            syncKeepScreenOn()
            if (inPip) fsLogPreview("isPlaying=$isPlaying")
        }
    }

    /**
     * Installed as LiveSession.errorSink; the isDestroyed check keeps a late error from writing
     * into this Activity's views after destruction.
     */
    private val previewErrorSink: (PlaybackException) -> Unit = {
        if (!isDestroyed) previewNow.text = getString(R.string.playback_error)
    }

    /**
     * Receives the broadcast sent by the PiP remote action; any other action is ignored.
     */
    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_PIP_TOGGLE_PREVIEW) togglePipPlayback()
        }
    }

    /**
     * Playback preferences read on each call, so a changed setting takes effect at the next
     * preview or bind.
     */
    private fun playbackPrefs(): SharedPreferences =
        getSharedPreferences("innova_playback", MODE_PRIVATE)

    /**
     * Preview tunes automatically unless disabled; defaults to true when unset.
     */
    private fun liveAutoplay(): Boolean = playbackPrefs().getBoolean("live_autoplay", true)

    /**
     * Whether rows show the archive marker for channels that have catch-up; defaults to true.
     */
    private fun showArchiveIcon(): Boolean = playbackPrefs().getBoolean("show_archive_icon", true)

    /**
     * Applies the app's chosen language before any resources are loaded.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    /**
     * Order matters: views first, then the preview player (which needs previewView), buttons, the
     * form-factor chrome that creates the adapters, the PiP receiver, and only then
     * loadCategories, which submits to those adapters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        setContentView(R.layout.activity_live)

        isPhone = findViewById<View>(R.id.rbChipRow) != null
        chanList = findViewById(R.id.rbChanList)
        emptyView = findViewById(R.id.rbLiveEmpty)
        previewView = findViewById(R.id.rbPreviewView)
        previewName = findViewById(R.id.rbPreviewName)
        previewNow = findViewById(R.id.rbPreviewNow)
        previewNext = findViewById(R.id.rbPreviewNext)
        previewProgress = findViewById(R.id.rbPreviewProgress)
        epgContainer = findViewById(R.id.rbEpgContainer)
        btnFavorite = findViewById(R.id.rbBtnFavorite)
        btnCatchUp = findViewById(R.id.rbBtnCatchUp)

        // A single view type is used, so pool slot 0 is the only one raised; the cache of 12 and
        // pool of 24 cut rebinding while scrolling.
        chanList.layoutManager = LinearLayoutManager(this)
        chanList.setHasFixedSize(true)
        chanList.setItemViewCacheSize(12)
        chanList.recycledViewPool.setMaxRecycledViews(0, 24)

        // The lock overlay exists only in some layouts; its tap prompts for the PIN only while the
        // previewed channel is still locked.
        lockOverlay = findViewById<TextView?>(R.id.rbPreviewLock)?.apply {
            setOnClickListener {
                val channel = previewChannel
                if (channel != null && isAdultLocked(channel)) promptAdultPreview(channel)
            }
        }
        // Optional channel search; every edit rebinds the list through applyChannelFilter.
        findViewById<EditText?>(R.id.rbChannelSearch)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                channelSearchQuery = s?.toString().orEmpty()
                applyChannelFilter()
            }
        })

        buildPreviewPlayer()
        wireActions()

        if (isPhone) {
            wirePhoneChrome()
        } else {
            wireTvChrome()
        }

        // Registered as not exported; the PiP PendingIntent is aimed at this package with
        // setPackage, so the broadcast still arrives.
        ContextCompat.registerReceiver(
            this,
            pipActionReceiver,
            IntentFilter(ACTION_PIP_TOGGLE_PREVIEW),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        pipReceiverRegistered = true
        // Category loading runs in a coroutine, so onCreate returns before any channel is shown.
        loadCategories()
    }

    // ── Shell assembly ─────────────────────────────────────────────────────

    /** Lock the preview while this channel is adult-hidden. */
    private fun isAdultLocked(channel: LiveChannel): Boolean = !AdultGatePolicy.mayRender(
        isAdult = channel.categoryId in adultLiveCategoryIds,
        unlocked = ParentalStore.isAdultUnlocked(this),
    )

    /**
     * GONE rather than INVISIBLE, so the overlay takes no space when hidden.
     */
    private fun showPreviewLock(show: Boolean) {
        lockOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Mantiene la pantalla despierta según [KeepScreenPolicy]; se recalcula en
     * cada cambio de estado del player. */
    private fun syncKeepScreenOn() {
        // With no player the flag is cleared, so a screen never stays lit without a preview.
        val player = previewPlayer
        // KeepScreenPolicy decides from playWhenReady and the playback state; this runs on every
        // state, readiness and isPlaying change.
        val keep = player?.let { KeepScreenPolicy.keepScreenOn(it.playWhenReady, it.playbackState) } ?: false
        if (keep) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Crea o adopta el player compartido de la sesión en vivo. */
    private fun buildPreviewPlayer() {
        // The player comes from LiveSession and is not owned here, which is why onDestroy only
        // detaches it and never releases it.
        val player = LiveSession.ensurePlayer(this)
        previewPlayer = player
        previewView.player = player
        previewView.useController = false
        // Stored aspect mode: "fill" and "zoom" map to their resize modes; any other value,
        // including an unknown one, falls back to FIT.
        val mode = PlaybackSettings.aspectMode(this)
        previewView.resizeMode = when (mode) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        // Added here and removed in onDestroy, so each Activity instance attaches its listener
        // once.
        player.addListener(previewStateListener)
        LiveSession.errorSink = previewErrorSink
        // The identity hash shows in the log whether the same session player was reused across
        // Activities.
        logPreviewKv("session_attach",
            "player" to System.identityHashCode(player).toString(),
            "created" to LiveSession.state.playersCreated,
        )

        // Posted so the view has been measured; a width of 0 skips the resize. Example: width 1280
        // → 1280 × 9 / 16 = 720 px high.
        previewView.post {
            val width = previewView.width
            if (width > 0) {
                val params = previewView.layoutParams
                val targetHeight = width * 9 / 16
                // Params are reassigned only when the height differs, which avoids an extra layout
                // pass.
                if (params.height != targetHeight) {
                    params.height = targetHeight
                    previewView.layoutParams = params
                }
            }
        }
    }

    private fun wireActions() {
        btnFavorite.setOnClickListener { toggleFavorite() }
        btnCatchUp.setOnClickListener { openCatchUp() }

        // TV focus highlighting only; phones interact by touch.
        if (!isPhone) {
            btnFavorite.applyTvFocus()
            btnCatchUp.applyTvFocus()
        }

        // The back button is optional in the layout; its visibility follows the section settings.
        findViewById<Button?>(R.id.rbBtnBack)?.let { back ->
            applySectionBackVisibility(this, back)
            back.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
            if (!isPhone) back.applyTvFocus()
        }
    }

    private fun wireTvChrome() {
        catList = findViewById(R.id.rbCatList)
        catList?.layoutManager = LinearLayoutManager(this)
        catList?.setHasFixedSize(true)
        catList?.setItemViewCacheSize(12)
        catList?.recycledViewPool?.setMaxRecycledViews(0, 24)
        // Focus goes through the 220 ms settle debounce, while a click selects at once and as a
        // user action, so it can prompt for the PIN.
        categoryAdapter = CategoryRbAdapter(
            onFocused = { onCategoryFocused(it) },
            onClicked = { onCategoryClicked(it) },
        )
        catList?.adapter = categoryAdapter

        // Filters only what the rail displays; the selected category and its channels are kept.
        // Example: query " spo " is trimmed to "spo" and matches "Sports" case-insensitively.
        findViewById<EditText>(R.id.rbCatSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim().orEmpty()
                val filtered = if (q.isBlank()) allCategories
                else allCategories.filter { it.name.contains(q, ignoreCase = true) }
                categoryAdapter?.submit(filtered)
            }
        })
    }

    private fun wirePhoneChrome() {
        chipContainer = findViewById(R.id.rbChipContainer)
        // Does nothing until a channel is previewed.
        findViewById<Button>(R.id.rbBtnExpand).setOnClickListener {
            previewChannel?.let { openFullscreen(it) }
        }
        // The PiP button is optional in the phone layout; it uses the same guarded path as leaving
        // the app.
        findViewById<Button?>(R.id.rbBtnPip)?.setOnClickListener { tryEnterPip() }
        // Doble toque sobre la previsualización también expande.
        var lastTapMs = 0L
        // Two releases under 350 ms apart expand the preview, e.g. ups at 1000 and 1300 ms (300 <
        // 350). Returning false leaves the touch unconsumed.
        previewView.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                val now = System.currentTimeMillis()
                if (now - lastTapMs < 350) previewChannel?.let { openFullscreen(it) }
                lastTapMs = now
            }
            false
        }
    }

    // ── Category selection ─────────────────────────────────────────────────

    private fun loadCategories() {
        // Runs on the main thread; only the fetch itself moves to IO.
        lifecycleScope.launch {
            // Without a configured source, only the empty message is shown and no categories or
            // channels load.
            if (!Catalog.hasSource(this@LiveActivity)) {
                showEmpty(getString(R.string.rb_b_no_source))
                return@launch
            }
            val categories = fetchLiveCategories()
            val hidden = SectionVisibility.hiddenNames(this@LiveActivity, "live")
            // Adult ids are taken from the full list, so a hidden adult category is still
            // recognised as adult.
            adultLiveCategoryIds = AdultContent.adultCategoryIds(categories)
            // Each name is lowercased before the lookup, so the hidden set matches only through
            // its lowercase entries.
            allCategories = categories.filter { it.name.lowercase() !in hidden }
            categoryAdapter?.submit(allCategories)
            // Chips are built before the initial selection; selectCategoryNow redraws them once a
            // category is chosen.
            renderChips()
            // Runs even when the list is empty; selectInitialCategory then falls back to loading
            // channels with no category.
            selectInitialCategory()
        }
    }

    /** Fetches live categories off the main thread, mapping any exception to an empty list. */
    private suspend fun fetchLiveCategories(): List<XtreamCategory> {
        // Any failure from Catalog becomes an empty category list, which leads to the no-category
        // fallbacks.
        return withContext(Dispatchers.IO) {
            try { Catalog.liveCategories(this@LiveActivity) } catch (_: Exception) { emptyList() }
        }
    }

    /** Diacritic/case-insensitive form used only to recognize "España"; never stored. */
    private fun normalizedCategoryName(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .trim()
            .lowercase()

    /** Initial category: the last channel's category; if it is adult-locked the first
     *  non-adult one, if it is gone the first one, and without history "España" or
     *  the first one. */
    private fun selectInitialCategory() {
        val last = LastLiveChannel.last(this)
        // Category of the last channel, looked up by id in the visible categories; null when it is
        // gone or hidden.
        val restored = last?.let { hit -> allCategories.firstOrNull { it.id == hit.categoryId } }
        // Locked only when the category still exists, is adult and the adult PIN is not unlocked.
        val adultLocked = restored != null &&
            restored.id in adultLiveCategoryIds &&
            !ParentalStore.isAdultUnlocked(this)
        // LastLiveRestore turns the three flags into one of the four outcomes handled below.
        when (
            LastLiveRestore.decideCategory(
                hasHistory = last != null,
                categoryExists = restored != null,
                categoryAdultLocked = adultLocked,
            )
        ) {
            LastLiveRestore.CategoryOutcome.ENTER -> {
                // The stream id is parked before selection so loadChannels can pick that channel
                // once the category's list arrives.
                pendingRestoreStreamId = last!!.streamId
                selectCategory(restored!!, fromUser = false)
            }
            // Prefers the first non-adult category; if every category is adult it takes the first
            // one, which selectCategory parks locked because fromUser is false.
            LastLiveRestore.CategoryOutcome.ADULT_LOCKED -> {
                FsDiagnostics.append(
                    this,
                    LastLiveRestore.logLine(
                        "fallback",
                        "adult_locked",
                        streamId = last?.streamId,
                        categoryId = last?.categoryId,
                    ),
                )
                (
                    allCategories.firstOrNull { it.id !in adultLiveCategoryIds }
                        ?: allCategories.firstOrNull()
                    )?.let { selectCategory(it, fromUser = false) }
                    ?: loadChannels(null, "")
            }
            // An empty category list means nothing can be selected, so channels load without a
            // category and the stream id stays parked for restore there.
            LastLiveRestore.CategoryOutcome.CATEGORY_GONE -> {
                if (allCategories.isEmpty()) {
                    pendingRestoreStreamId = last?.streamId
                    loadChannels(null, "")
                } else {
                    FsDiagnostics.append(
                        this,
                        LastLiveRestore.logLine(
                            "fallback",
                            "category_gone",
                            streamId = last?.streamId,
                            categoryId = last?.categoryId,
                        ),
                    )
                    // The category disappeared or was hidden, so the first visible one is entered
                    // and the stored channel is logged as a fallback.
                    selectCategory(allCategories.first(), fromUser = false)
                }
            }
            // No history: a category whose normalised name is "espana" is preferred, then the
            // first one, then a category-less load.
            LastLiveRestore.CategoryOutcome.NO_HISTORY -> {
                FsDiagnostics.append(
                    this,
                    LastLiveRestore.logLine("fallback", "no_history", null, null),
                )
                (
                    allCategories.firstOrNull {
                        normalizedCategoryName(it.name) == "espana"
                    } ?: allCategories.firstOrNull()
                    )?.let { selectCategory(it, fromUser = false) }
                    ?: loadChannels(null, "")
            }
        }
    }

    /**
     * fromUser=false covers focus and automatic picks, which must never open a PIN prompt;
     * fromUser=true covers clicks and chip taps.
     */
    private fun selectCategory(category: XtreamCategory, fromUser: Boolean = true) {
        if (category.id in adultLiveCategoryIds && !ParentalStore.isAdultUnlocked(this)) {
            if (!fromUser) {
                // Focus passing through an adult category must never prompt or reveal
                // its channels. Park the selection so the rail stays on it, preview
                // nothing, and blur the channel area.
                currentCategory = category
                renderChips()
                currentChannels = emptyList()
                // Binds an empty adapter rather than null, so the rail shows the locked message
                // over an empty list.
                bindChannelAdapter(emptyList())
                showEmpty(getString(R.string.parental_locked_preview))
                return
            }
            // Explicit activation gates before adult data renders/loads.
            if (adultGateOpen) return
            adultGateOpen = true
            // On success selectCategoryNow is called directly, skipping the lock check that would
            // otherwise still fail before the unlock is read again.
            ParentalGate.ensureAdultPlayback(
                activity = this,
                kind = "live",
                surface = "preview",
                trigger = "category",
                onDenied = { adultGateOpen = false },
                onAllowed = {
                    adultGateOpen = false
                    selectCategoryNow(category)
                },
            )
            return
        }
        selectCategoryNow(category)
    }

    /**
     * Focus landing on the category whose channels are already shown only cancels the pending
     * settle.
     */
    private fun onCategoryFocused(category: XtreamCategory) {
        if (currentCategory?.id == category.id && currentChannels.isNotEmpty()) {
            categorySettleJob?.cancel()
            return
        }
        categorySettleJob?.cancel()
        // Debounce: moving focus A → B → C with under 220 ms between steps cancels A and B, and
        // only C loads.
        categorySettleJob = lifecycleScope.launch {
            delay(220)
            selectCategory(category, fromUser = false)
        }
    }

    /**
     * Cancels the focus debounce so a slower focus selection cannot replace the clicked category.
     */
    private fun onCategoryClicked(category: XtreamCategory) {
        categorySettleJob?.cancel()
        selectCategory(category)
    }

    /**
     * Reloads when the previous load came back empty, because the early return needs both the same
     * id and a non-empty channel list.
     */
    private fun selectCategoryNow(category: XtreamCategory) {
        if (currentCategory?.id == category.id && currentChannels.isNotEmpty()) {
            renderChips()
            return
        }
        currentCategory = category
        renderChips()
        loadChannels(category.id, category.name)
    }

    // ── Channel list ───────────────────────────────────────────────────────

    /** Loads channels for a category, then picks the channel to preview. */
    private fun loadChannels(categoryId: String?, categoryName: String) {
        // Only the newest request may finish; the check after the fetch also guards results that
        // arrive after a later selection.
        channelsJob?.cancel()
        channelsJob = lifecycleScope.launch {
            // Fetch off the main thread; cancellation propagates, other errors give an empty list.
            val channels = withContext(Dispatchers.IO) {
                try { Catalog.liveStreams(this@LiveActivity, categoryId) }
                catch (e: CancellationException) { throw e }
                catch (_: Exception) { emptyList() }
            }
            // For a category-less load both sides are null and the result is kept.
            if (categoryId != currentCategory?.id) return@launch // user switched; drop stale result
            currentChannels = channels
            if (channels.isEmpty()) {
                // The adapter is removed, not emptied; any existing preview keeps playing.
                channelAdapter = null
                chanList.adapter = null
                showEmpty(getString(R.string.rb_b_no_channels))
                // With nothing previewed, this stops the session and clears the panel.
                if (previewChannel == null) setPreviewChannel(null)
                return@launch
            } else {
                emptyView.visibility = View.GONE
                bindChannelAdapter(channels)
                // Rebinds again with the current search applied; with a blank query it binds the
                // same list a second time.
                applyChannelFilter()
                // The diagnostics write runs on IO so the file append does not block the main
                // thread.
                withContext(Dispatchers.IO) {
                    FsDiagnostics.append(
                        this@LiveActivity,
                        FsLog.catalogSelectLine("live", categoryId, channels.size),
                    )
                }
            }
            // An automatic pick happens only when nothing is previewed; later category switches
            // keep the playing channel.
            if (previewChannel == null) {
                // Session restore: if the engine has a channel of this category tuned, prefer it
                // over the disk restore and over a pending restore id.
                val sessionChannel = LiveSession.tunedChannel
                    ?.let { tuned -> channels.firstOrNull { it.id == tuned.id } }
                // The session already has a channel of this category tuned, so it takes priority
                // over the disk restore.
                if (sessionChannel != null) {
                    pendingRestoreStreamId = null // session wins; drop the stale id immediately
                    // A locked session channel goes through setPreviewChannel with
                    // immediate=false: it stops the signal and shows the lock without prompting.
                    if (isAdultLocked(sessionChannel)) {
                        // Locked channel: preview only.
                        setPreviewChannel(sessionChannel)
                    } else {
                        // The slots are assigned directly instead of calling setPreviewChannel, so
                        // the session is not retuned and the running stream is not restarted.
                        restoredFocusIndex = channels.indexOf(sessionChannel)
                        previewChannel = sessionChannel
                        previewName.text = sessionChannel.name
                        updateFavoriteButton()
                        loadPreviewEpg(sessionChannel)
                        // The session player is only resumed, not tuned again, and only when
                        // autoplay is enabled.
                        if (liveAutoplay()) {
                            LiveSession.playerOrNull?.play()
                        }
                        logPreviewKv("session_sync", "channel" to sessionChannel.id)
                    }
                }
                if (sessionChannel == null) {
                // Restore the last live channel if it is present in this category.
                val restoreId = pendingRestoreStreamId
                val restoredChannel = restoreId?.let { id -> channels.firstOrNull { it.id == id } }
                // outcome stays null when no restore is pending, which leads to the first-channel
                // branch without a fallback log.
                val outcome = if (restoreId == null) null else
                    LastLiveRestore.decideChannel(restoredChannel != null, restoredChannel?.let { isAdultLocked(it) } == true)
                if (outcome == LastLiveRestore.ChannelOutcome.RESTORE && restoredChannel != null) {
                    pendingRestoreStreamId = null
                    val restoredIdx = channels.indexOf(restoredChannel)
                    restoredFocusIndex = restoredIdx
                    FsDiagnostics.append(this@LiveActivity, LastLiveRestore.logLine("restored", null, restoredChannel.id, restoredChannel.categoryId))
                    // Scrolling is posted until after the adapter lays out; index 0 is already in
                    // view.
                    if (restoredIdx > 0) chanList.post { chanList.scrollToPosition(restoredIdx) }
                    // Not immediate, so the tune waits for the 400 ms debounce like a focus
                    // change.
                    setPreviewChannel(restoredChannel)
                } else {
                    // Missing channel or locked adult channel: fall back to the first channel.
                    if (restoreId != null) {
                        val why = if (outcome == LastLiveRestore.ChannelOutcome.ADULT_LOCKED)
                            "channel_adult_locked" else "channel_gone"
                        FsDiagnostics.append(this@LiveActivity, LastLiveRestore.logLine("fallback", why, restoreId, categoryId))
                        pendingRestoreStreamId = null
                    }
                    // The first channel may be adult-locked, in which case setPreviewChannel shows
                    // the lock instead of tuning.
                    setPreviewChannel(channels.first())
                }
                }
            }
            // Hand first focus to the channel list once, after the initial load, except on phones.
            if (!isPhone && !firstChannelFocusDone) {
                firstChannelFocusDone = true
                // Focuses the restored or session channel row if one was found, otherwise row 0.
                val pos = if (restoredFocusIndex >= 0) restoredFocusIndex else 0
                focusChannelPositionWithRetry(pos)
            }
        }
    }

    /**
     * Reads the whole favourites store on each call and keeps only live ids.
     */
    private fun liveFavoriteIds(): Set<Long> =
        FavoritesStore.all(this).filter { it.type == "live" }.map { it.id }.toSet()

    /**
     * A new adapter is built on every bind, which also picks up the current favourites and archive
     * setting.
     */
    private fun bindChannelAdapter(channels: List<LiveChannel>) {
        shownChannels = channels
        channelAdapter = LiveChannelRbAdapter(
            items = channels,
            showArchive = showArchiveIcon(),
            favoriteIds = liveFavoriteIds(),
            onFocused = { channel ->
                val effect = LiveSession.state.focusEffect(!isPhone)
                // El estado de la sesión decide si el foco sólo explora la guía
                // o sintoniza la vista previa.
                when (effect) {
                    // Tuning through setPreviewChannel without immediate, so fast scrolling tunes
                    // only the row where focus rests for 400 ms.
                    LiveSessionState.FocusEffect.TUNE_PREVIEW -> {
                        LiveSession.state.onFocus(channel.id)
                        setPreviewChannel(channel)
                    }
                    // Exploring records the focus but leaves the tuned signal alone; the guide is
                    // skipped when the panel already shows this channel.
                    LiveSessionState.FocusEffect.EXPLORE_ONLY -> {
                        LiveSession.state.onFocus(channel.id)
                        if (panelChannel?.id != channel.id) {
                            showExploredEpg(channel)
                        }
                    }
                }
            },
            onClick = { channel -> onChannelClick(channel) },
        )
        chanList.adapter = channelAdapter
    }

    /**
     * Returns early on an empty category so the empty-state message is not replaced by an empty
     * list.
     */
    private fun applyChannelFilter() {
        if (currentChannels.isEmpty()) return
        // Query and names are both normalised with AdultContent.normalize; no match binds an empty
        // list without any message.
        val needle = AdultContent.normalize(channelSearchQuery.trim())
        val shown = if (needle.isBlank()) currentChannels
        else currentChannels.filter { AdultContent.normalize(it.name).contains(needle) }
        bindChannelAdapter(shown)
    }

    private fun showEmpty(message: String) {
        emptyView.text = message
        emptyView.visibility = View.VISIBLE
    }

    /**
     * Rebuilds every chip on each call; the selected chip is found by category id.
     */
    private fun renderChips() {
        val container = chipContainer ?: return
        container.removeAllViews()
        val selectedId = currentCategory?.id
        for (category in allCategories) {
            val chip = TextView(this).apply {
                text = category.name
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.innova_text_primary))
                background = ContextCompat.getDrawable(
                    context,
                    if (category.id == selectedId) R.drawable.bg_chip_selected else R.drawable.bg_chip,
                )
                // setPadding and marginEnd take raw pixels, so chip spacing varies with screen
                // density.
                setPadding(28, 12, 28, 12)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = 16 }
                // A chip tap is a user selection, so an adult chip prompts for the PIN.
                setOnClickListener { selectCategory(category) }
            }
            container.addView(chip)
        }
    }

    // ── Channel selection / preview ────────────────────────────────────────

    private fun onChannelClick(channel: LiveChannel) {
        // On TV the first click tunes at once; a second click opens fullscreen only when this
        // channel is both previewed and tuned in the session.
        if (!isPhone) {
            // TV: pulsar el canal ya previsualizado y sintonizado abre fullscreen.
            if (previewChannel?.id == channel.id && LiveSession.tunedChannel?.id == channel.id) {
                openFullscreen(channel)
                return
            }
            setPreviewChannel(channel, immediate = true)
            return
        }
        // Phone: un toque previsualiza; un segundo toque sobre el mismo canal expande.
        val now = System.currentTimeMillis()
        // A second tap on the same channel within 350 ms expands, e.g. taps at 5000 and 5200 ms; a
        // tap on another channel just previews that one.
        if (channel.id == lastPhoneTapChannelId && now - lastPhoneTapMs < 350) {
            openFullscreen(channel)
        } else {
            setPreviewChannel(channel, immediate = true)
        }
        // Stored on every tap, so a third quick tap measures from the second.
        lastPhoneTapChannelId = channel.id
        lastPhoneTapMs = now
    }

    /**
     * Locked channels take the lock branch here; every other call, including null, goes to
     * startPreviewChannel.
     */
    private fun setPreviewChannel(channel: LiveChannel?, immediate: Boolean = false) {
        if (channel != null && isAdultLocked(channel)) {
            // The locked channel still becomes the preview and panel, so favourites, the lock tap
            // and the PiP guards refer to it.
            previewChannel = channel
            panelChannel = channel
            panelProgram = null
            currentProgram = null
            previewJob?.cancel()
            epgJob?.cancel()
            exploreEpgJob?.cancel()
            // Stops the session's signal so the previous channel does not keep playing behind the
            // lock.
            LiveSession.stop()
            previewName.text = channel.name
            previewNow.text = getString(R.string.parental_locked_preview)
            previewNext.text = ""
            previewProgress.progress = 0
            epgContainer.removeAllViews()
            updateFavoriteButton()
            showPreviewLock(true)
            // Refreshed so auto-enter PiP turns off while a locked channel is shown.
            refreshPipParams()
            // Only a deliberate click prompts; focus and automatic picks just log the block.
            if (immediate) {
                promptAdultPreview(channel)
            } else {
                ParentalGate.logAdultBlocked(this, "live", "preview")
            }
            return
        }
        // Hides the overlay before the new channel starts, including when clearing to null.
        showPreviewLock(false)
        startPreviewChannel(channel, immediate)
    }

    /**
     * On success it retunes only if the user is still on that channel; previewChannel is cleared
     * first so startPreviewChannel's same-id early return does not skip the tune.
     */
    private fun promptAdultPreview(channel: LiveChannel) {
        if (adultGateOpen) return
        adultGateOpen = true
        ParentalGate.ensureAdultPlayback(
            activity = this,
            kind = "live",
            surface = "preview",
            onDenied = { adultGateOpen = false },
            onAllowed = {
                adultGateOpen = false
                if (previewChannel?.id == channel.id) {
                    previewChannel = null
                    setPreviewChannel(channel, immediate = true)
                }
            },
        )
    }

    /**
     * Re-selecting the channel already previewed does nothing; a null channel always runs so it
     * can clear the panel.
     */
    private fun startPreviewChannel(channel: LiveChannel?, immediate: Boolean = false) {
        if (channel?.id == previewChannel?.id && channel != null) return
        previewChannel = channel
        panelChannel = channel
        panelProgram = null
        currentProgram = null
        // All three jobs are cancelled so late guide or tune results for the old channel cannot
        // overwrite the new one.
        previewJob?.cancel()
        epgJob?.cancel()
        exploreEpgJob?.cancel()
        // Clearing stops the session and empties every panel field.
        if (channel == null) {
            LiveSession.stop()
            previewName.text = ""
            previewNow.text = ""
            previewNext.text = ""
            previewProgress.progress = 0
            epgContainer.removeAllViews()
            updateFavoriteButton()
            return
        }
        // Recorded before tuning, so the restore picks this channel even if the tune later fails.
        LastLiveChannel.record(this, channel.id, channel.categoryId)
        previewName.text = channel.name
        previewNow.text = getString(R.string.rb_b_loading)
        previewNext.text = ""
        previewProgress.progress = 0
        updateFavoriteButton()
        // With autoplay off nothing is tuned, but the guide below still loads.
        if (liveAutoplay()) {
            previewJob = lifecycleScope.launch {
                // A later call cancels this job during the 400 ms wait, so only the last channel
                // reached is tuned; clicks pass immediate and skip the wait.
                if (!immediate) delay(PREVIEW_DEBOUNCE_MS)
                val url = Catalog.liveUrl(this@LiveActivity, channel)
                // A blank URL shows the playback error and leaves the session untouched.
                if (url.isBlank()) {
                    previewNow.text = getString(R.string.playback_error)
                    return@launch
                }
                LiveSession.tune(this@LiveActivity, channel, url)
                // Auto-enter PiP is recomputed after a tune because the player state has changed.
                refreshPipParams()
            }
        }
        loadPreviewEpg(channel)
    }

    /**
     * Makes this channel the panel's and cancels any explore fetch, so the explore job cannot
     * replace this guide.
     */
    private fun loadPreviewEpg(channel: LiveChannel) {
        panelChannel = channel
        exploreEpgJob?.cancel()
        epgJob = lifecycleScope.launch {
            // Epoch seconds, the unit used by EpgProgram start and stop times.
            val nowSec = System.currentTimeMillis() / 1000
            val programs = withContext(Dispatchers.IO) {
                fetchEpgPrograms(channel, nowSec)
            }
            // The preview moved on while fetching; the result is dropped.
            if (previewChannel?.id != channel.id) return@launch
            val current = programs.firstOrNull { it.covers(nowSec) }
            currentProgram = current
            // First programme in list order starting at or after the current one's end, or after
            // now if none airs. Example: current 20:00–21:00 → the next start must be ≥ 21:00.
            val next = programs.firstOrNull {
                it.startEpochSeconds >= (current?.stopEpochSeconds ?: nowSec)
            }
            previewNow.text = current?.let { getString(R.string.rb_b_now_label) + ": " + it.title }
                ?: getString(R.string.guide_no_epg)
            previewNext.text = next?.let {
                getString(R.string.rb_b_next_label) + ": " +
                    timeFormat.format(Date(it.startEpochSeconds * 1000)) + " " + it.title
            } ?: ""
            // Example: progressAt 0.37 → 37; no current programme → 0.
            previewProgress.progress = ((current?.progressAt(nowSec) ?: 0f) * 100).toInt()
            // The panel may have switched to an explored channel meanwhile; now/next still update,
            // but the list is left to the explorer.
            if (panelChannel?.id != channel.id) return@launch
            panelProgram = current
            renderEpgList(programs, nowSec)
        }
    }

    /** Fetches EPG programs from one hour before to eight hours after nowSec; errors give an empty list. */
    private suspend fun fetchEpgPrograms(channel: LiveChannel, nowSec: Long): List<EpgProgram> =
        try { Catalog.epgPrograms(this, channel, nowSec - 3600, nowSec + 8 * 3600) } catch (_: Exception) { emptyList() }

    /// Explorador de fila: muestra la guía de un canal enfocado sin tunear.
    private fun showExploredEpg(channel: LiveChannel) {
        // Only the panel moves to the focused channel; previewChannel and the signal stay as they
        // are.
        panelChannel = channel
        panelProgram = null
        exploreEpgJob?.cancel()
        updateFavoriteButton()
        // Locked channels get the locked row immediately and no guide is fetched.
        if (isAdultLocked(channel)) {
            epgContainer.removeAllViews()
            epgContainer.addView(epgRow(getString(R.string.parental_locked_preview), current = false))
            return
        }
        exploreEpgJob = lifecycleScope.launch {
            // Waits 200 ms so fast row changes fetch only the row where focus rests.
            delay(EXPLORE_EPG_DEBOUNCE_MS)
            val nowSec = System.currentTimeMillis() / 1000
            val programs = withContext(Dispatchers.IO) {
                fetchEpgPrograms(channel, nowSec)
            }
            // Focus moved to another row during the fetch; the result is dropped.
            if (panelChannel?.id != channel.id) return@launch
            panelProgram = programs.firstOrNull { it.covers(nowSec) }
            renderEpgList(programs, nowSec)
        }
    }

    /**
     * Keeps programmes that have not ended, at most 6, and highlights the one airing now.
     */
    private fun renderEpgList(programs: List<EpgProgram>, nowSec: Long) {
        epgContainer.removeAllViews()
        val upcoming = programs.filter { it.stopEpochSeconds > nowSec }.take(6)
        if (upcoming.isEmpty()) {
            epgContainer.addView(epgRow(getString(R.string.guide_no_epg), current = false))
            return
        }
        for (program in upcoming) {
            val current = program.covers(nowSec)
            val label = timeFormat.format(Date(program.startEpochSeconds * 1000)) + "  " + program.title
            epgContainer.addView(epgRow(label, current))
        }
    }

    /**
     * Single-line row ellipsized at the end; the accent colour marks the programme on air.
     */
    private fun epgRow(text: String, current: Boolean): TextView = TextView(this).apply {
        this.text = text
        textSize = 13f
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(
            ContextCompat.getColor(
                context,
                if (current) R.color.innova_accent else R.color.innova_text_secondary,
            ),
        )
        setPadding(0, 6, 0, 6)
    }

    /**
     * Prefers the panel channel, so an explored row shows its own favourite state.
     */
    private fun updateFavoriteButton() {
        val channel = panelChannel ?: previewChannel
        val isFav = channel != null && FavoritesStore.isFavorite(this, "live", channel.id)
        btnFavorite.text = (if (isFav) "★ " else "☆ ") + getString(R.string.rb_b_favorite)
    }

    /**
     * Toggles the panel channel, falling back to the preview, then refreshes the row stars.
     */
    private fun toggleFavorite() {
        val channel = panelChannel ?: previewChannel ?: return
        FavoritesStore.toggle(
            this,
            FavoriteEntry("live", channel.id, channel.name, channel.iconUrl),
        )
        updateFavoriteButton()
        channelAdapter?.refreshFavorites(liveFavoriteIds())
    }

    /**
     * Catch-up is offered only for channels with an archive.
     */
    private fun openCatchUp() {
        val channel = panelChannel ?: previewChannel ?: return
        if (!channel.hasArchive) {
            Toast.makeText(this, R.string.rb_b_catchup_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // Started by class name with the id under both extra keys; any failure to start, such as a
        // missing Activity, shows a toast instead.
        try {
            startActivity(
                Intent().setClassName(this, CATCHUP_CLASS)
                    .putExtra(EXTRA_CHANNEL_ID, channel.id)
                    .putExtra(EXTRA_CHANNEL_ID_ALT, channel.id)
                    .putExtra(EXTRA_CHANNEL_NAME, channel.name),
            )
        } catch (e: Exception) {
            Toast.makeText(this, R.string.rb_b_section_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    // ── Fullscreen handoff ─────────────────────────────────────────────────

    private fun openFullscreen(channel: LiveChannel) {
        // On success it re-enters openFullscreen, which now passes the lock check because the PIN
        // was accepted.
        if (isAdultLocked(channel)) {
            if (adultGateOpen) return
            adultGateOpen = true
            ParentalGate.ensureAdultPlayback(
                activity = this,
                kind = "live",
                surface = "full",
                onDenied = { adultGateOpen = false },
                onAllowed = {
                    adultGateOpen = false
                    openFullscreen(channel)
                },
            )
            return
        }
        // A blank URL shows a toast and nothing is handed off.
        val url = Catalog.liveUrl(this, channel)
        if (url.isBlank()) {
            Toast.makeText(this, R.string.playback_error, Toast.LENGTH_SHORT).show()
            return
        }
        // Cancels a pending debounced tune so it cannot retune after this hand-off.
        previewJob?.cancel()
        // The shared session is tuned here, before PlayerActivity starts.
        LiveSession.tune(this, channel, url)
        // Opening a channel other than the previewed one moves both slots to it.
        if (previewChannel?.id != channel.id) {
            previewChannel = channel
            panelChannel = channel
            previewName.text = channel.name
            updateFavoriteButton()
        }
        // Set before starting so the onPause/onStop that follow see it.
        openingFullscreen = true
        logPreviewKv(
            "session_fullscreen",
            "player" to System.identityHashCode(LiveSession.ensurePlayer(this)).toString(),
            "channel" to channel.id,
        )
        // programStopMs uses the panel programme when the panel shows this channel, else
        // currentProgram, in milliseconds; 0 when unknown. Example: stop 3600 s → 3,600,000 ms.
        PlayerActivity.start(
            context = this,
            url = url,
            title = channel.name,
            channel = channel,
            categoryName = currentCategory?.name.orEmpty(),
            programStopMs = 1000L *
                ((if (panelChannel?.id == channel.id) panelProgram else currentProgram)?.stopEpochSeconds ?: 0L),
        )
    }

    // ── Picture-in-picture (only the live preview player) ──────────────────

    /** Home / app-switch leave hint: try to enter PiP. Every attempt is logged
     * with its outcome. */
    override fun onUserLeaveHint() {
        // Runs on Home or an app switch and goes through the same guards as the PiP button.
        super.onUserLeaveHint()
        tryEnterPip()
    }

    /**
     * Guards run in a fixed order, and every skip logs the name of the first guard that failed.
     */
    private fun tryEnterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            logPipAttempt("sdk", "skipped")
            return
        }
        val player = previewPlayer
        if (player == null) {
            logPipAttempt("no_player", "skipped")
            return
        }
        if (pipRequested) {
            logPipAttempt("already", "skipped")
            return
        }
        val channel = previewChannel
        if (channel == null) {
            logPipAttempt("no_channel", "skipped")
            return
        }
        if (isAdultLocked(channel)) {
            logPipAttempt("adult_locked", "skipped")
            return
        }
        // Only an active player qualifies; an idle or ended one is logged as "idle_ended".
        if (player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED) {
            // A paused preview means the user paused it, so PiP is not entered.
            if (!player.playWhenReady) {
                pipEntryPlaying = false
                logPipAttempt("user_paused", "skipped")
                return
            }
            // Both flags record that the signal was playing, so it can be resumed after entry or
            // after a failed attempt.
            pipWasPlaying = true
            pipEntryPlaying = true
            // API 31+: con auto-enter habilitado el sistema entra solo a PiP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pipAutoEnter) {
                logPipAttempt(null, "auto")
                pipRequested = true
                return
            }
            try {
                // pipRequested is set only when the system accepts; if PiP never follows, onResume
                // clears it.
                val entered = enterPictureInPictureMode(pipParams())
                logPipAttempt(null, entered.toString())
                if (entered) pipRequested = true
            } catch (e: Exception) {
                FsDiagnostics.append(
                    this,
                    FsLog.pipAttemptLine("preview", null, "error", e.javaClass.simpleName, e.message),
                )
            }
            return
        }
        logPipAttempt("idle_ended", "skipped")
    }

    private fun logPipAttempt(guard: String?, result: String) {
        FsDiagnostics.append(this, FsLog.pipAttemptLine("preview", guard, result))
    }

    /**
     * An unknown video size passes 0 × 0; PipAspect.clamp returns the width/height pair used for
     * the ratio.
     */
    private fun pipAspectRatio(): Rational {
        val size = previewPlayer?.videoSize
        val safe = PipAspect.clamp(size?.width ?: 0, size?.height ?: 0)
        return Rational(safe.first, safe.second)
    }

    /** API 31+: habilita la entrada automática a PiP sólo mientras la vista previa
     * reproduce un canal no bloqueado. */
    internal fun refreshPipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val player = previewPlayer
        val channel = previewChannel
        // True only while the player is set to play, is neither idle nor ended, and the channel is
        // not adult-locked.
        pipAutoEnter = player != null && channel != null &&
            player.playWhenReady &&
            player.playbackState != Player.STATE_IDLE &&
            player.playbackState != Player.STATE_ENDED &&
            !isAdultLocked(channel)
        updatePipActions()
    }

    /**
     * Auto-enter is set only on API 31+, where the builder supports it.
     */
    private fun pipParams(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(pipAspectRatio())
            .setActions(listOf(pipToggleAction()))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(pipAutoEnter)
        }
        return builder.build()
    }

    /**
     * One action whose icon and label follow playWhenReady: pause while playing, play otherwise.
     */
    private fun pipToggleAction(): RemoteAction {
        val player = previewPlayer
        val playing = player?.playWhenReady == true
        val icon = if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val label = getString(
            if (playing) R.string.pip_action_pause else R.string.pip_action_play,
        )
        // Explicit package, so the broadcast reaches this app's non-exported receiver.
        val intent = Intent(ACTION_PIP_TOGGLE_PREVIEW).setPackage(packageName)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE
        // is required for PendingIntents on API 31+.
        val pending = PendingIntent.getBroadcast(
            this,
            PIP_TOGGLE_REQUEST_PREVIEW,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return RemoteAction(Icon.createWithResource(this, icon), label, label, pending)
    }

    private fun updatePipActions() {
        // PiP params exist from API 26 only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Un fallo de setPictureInPictureParams se registra sin tirar la Activity.
        try {
            setPictureInPictureParams(pipParams())
        } catch (e: Exception) {
            FsDiagnostics.append(
                this,
                "event=pip_params_error" +
                    FsLog.kv("surface" to "preview", "exc" to e.javaClass.simpleName, "msg" to (e.message ?: "")),
            )
        }
    }

    /**
     * pipWasPlaying follows the user's choice, so exiting PiP does not resume a stream paused from
     * the PiP window.
     */
    private fun togglePipPlayback() {
        val player = previewPlayer ?: return
        if (player.playWhenReady) {
            player.pause()
            pipWasPlaying = false
            logPreviewKv("pwr_set", "origin" to "pip_action", "pwr" to false)
        } else {
            player.play()
            pipWasPlaying = true
            logPreviewKv("pwr_set", "origin" to "pip_action", "pwr" to true)
        }
        updatePipActions()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // inPip is set before any branch, because onStop and the listener read it.
        inPip = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            // Entry confirmed, so the pending request is cleared.
            pipRequested = false
            val player = previewPlayer
            // Si la señal reproducía al pedir PiP y llegó pausada, se reanuda.
            if ((pipWasPlaying || pipEntryPlaying) && player != null && !player.playWhenReady) {
                player.play()
                logPreviewKv("pwr_set", "origin" to "pip_enter_heal", "pwr" to true)
            }
            // Used only across a single entry, so it is cleared once entry completes.
            pipEntryPlaying = false
            applyPipChrome(entering = true)
            updatePipActions()
            logPreviewKv("pip_enter", "surface" to "preview")
        } else {
            // Chrome is restored first, then playback is resumed if it was playing, then the flags
            // are reset.
            applyPipChrome(entering = false)
            // Al salir de PiP se reanuda la señal si reproducía y quedó pausada.
            val player = previewPlayer
            if (pipWasPlaying && player != null && !player.playWhenReady) {
                player.play()
                logPreviewKv("pwr_set", "origin" to "pip_exit_heal", "pwr" to true)
            }
            pipWasPlaying = false
            pipEntryPlaying = false
            logPreviewKv("pip_exit", "surface" to "preview")
            // Recalcula auto-enter con el estado actual.
            refreshPipParams()
        }
    }

    // PiP chrome-hiding: hide every sibling of the preview's ancestor chain and
    // stretch that chain to full height; both are restored on exit.
    private fun applyPipChrome(entering: Boolean) {
        // PiP keeps only the preview visible; the rest of the layout is hidden or stretched.
        val content = findViewById<ViewGroup>(android.R.id.content)
        // The layout root is the first child of the content frame; without it nothing is changed.
        val root = content?.getChildAt(0) as? ViewGroup ?: return
        // Exit replays the saved heights and visibilities, then clears both maps so the next entry
        // starts empty.
        if (!entering) {
            pipHeightsSaved.forEach { (view, height) ->
                view.layoutParams.height = height
                // Reassigning the same params object makes the view lay out again.
                view.layoutParams = view.layoutParams
            }
            pipHeightsSaved.clear()
            pipChromeHidden.forEach { (view, visibility) -> view.visibility = visibility }
            pipChromeHidden.clear()
            return
        }
        // Collects previewView and every parent up to, but not including, the root.
        val ancestors = mutableSetOf<View>()
        var current: View? = previewView
        while (current != null && current !== root) {
            ancestors.add(current)
            current = current.parent as? View
        }
        // Hides every view that is neither on this chain nor previewView itself.
        hidePipOthers(ancestors, root)
        current = previewView
        // Each view on the chain is stretched to MATCH_PARENT, keeping its old height for exit.
        while (current != null && current !== root) {
            val params = current.layoutParams
            pipHeightsSaved[current] = params.height
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            current.layoutParams = params
            current = current.parent as? View
        }
    }

    /**
     * Recurses only into ancestors, so hiding a sibling group hides its whole subtree at once.
     */
    private fun hidePipOthers(ancestors: Set<View>, group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // The preview itself is never hidden, even though it is in the ancestor set.
            if (child === previewView) continue
            if (child in ancestors) {
                if (child is ViewGroup) hidePipOthers(ancestors, child)
            } else {
                // The old visibility is saved first, so a view that was already INVISIBLE gets
                // INVISIBLE back.
                pipChromeHidden[child] = child.visibility
                child.visibility = View.GONE
            }
        }
    }

    /**
     * Writes a player-state diagnostics line for the preview; called only while in PiP.
     */
    private fun fsLogPreview(event: String) {
        val player = previewPlayer
        FsDiagnostics.append(
            this,
            FsLog.line(
                event = event,
                isFullscreen = false,
                playbackState = player?.playbackState,
                playWhenReady = player?.playWhenReady,
                positionMs = player?.currentPosition,
                isPlaying = player?.isPlaying,
            ),
        )
    }

    /**
     * The same line as fsLogPreview, with the extra key/value pairs appended.
     */
    private fun logPreviewKv(event: String, vararg pairs: Pair<String, Any?>) {
        val player = previewPlayer
        FsDiagnostics.append(
            this,
            FsLog.line(
                event = event,
                isFullscreen = false,
                playbackState = player?.playbackState,
                playWhenReady = player?.playWhenReady,
                positionMs = player?.currentPosition,
                isPlaying = player?.isPlaying,
            ) + FsLog.kv(*pairs),
        )
    }

    /**
     * Opening fullscreen detaches the preview view from the shared player without stopping
     * playback.
     */
    override fun onPause() {
        // Al abrir fullscreen se suelta la superficie de la vista previa; el
        // player no se para.
        if (openingFullscreen) previewView.player = null
        super.onPause()
    }

    /**
     * PiP and a fullscreen hand-off both leave the signal running; any other stop pauses it.
     */
    override fun onStop() {
        // Sólo se pausa la señal si no está en PiP ni abriendo fullscreen.
        if (!inPip && !openingFullscreen) {
            previewPlayer?.pause()
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Se pidió PiP y no se entró: se reanuda la señal si reproducía.
        if (pipRequested && !inPip) {
            pipRequested = false
            val player = previewPlayer
            if (pipWasPlaying && player != null && !player.playWhenReady) {
                player.play()
                logPreviewKv("pwr_set", "origin" to "pip_fail_heal", "pwr" to true)
            }
            pipWasPlaying = false
        }
        // Cleared here, after the return from fullscreen, so a later onStop pauses normally.
        openingFullscreen = false
        // Re-reads the session player and reattaches it to the view that onPause detached.
        val player = LiveSession.playerOrNull
        if (player != null) {
            previewPlayer = player
            if (previewView.player !== player) previewView.player = player
            LiveSession.errorSink = previewErrorSink
            val tuned = LiveSession.tunedChannel
            // If the session is tuned to a channel other than the preview, the panel adopts it
            // without retuning and records it as the last channel.
            if (tuned != null) {
                if (isAdultLocked(tuned)) {
                    setPreviewChannel(tuned)
                } else if (previewChannel?.id != tuned.id) {
                    previewChannel = tuned
                    previewName.text = tuned.name
                    currentProgram = null
                    LastLiveChannel.record(this, tuned.id, tuned.categoryId)
                    loadPreviewEpg(tuned)
                    updateFavoriteButton()
                }
                // On TV, focus returns to the tuned channel's row.
                focusChannelRow(tuned.id)
            }
        }
        // Reanuda la señal sintonizada si quedó pausada.
        val resumePlayer = LiveSession.playerOrNull
        val resumeTuned = LiveSession.tunedChannel
        if (resumePlayer != null && resumeTuned != null && !isAdultLocked(resumeTuned) &&
            !resumePlayer.playWhenReady
        ) {
            resumePlayer.play()
            logPreviewKv("pwr_set", "origin" to "resume_heal", "pwr" to true)
        }
        syncKeepScreenOn()
    }

    /** Al volver de fullscreen, devolver el foco al canal reproducido. */
    private fun focusChannelRow(channelId: Long) {
        // Looks up the row in shownChannels; when a search filter hides the channel, focus stays
        // where it is.
        if (!isPhone) {
            val index = shownChannels.indexOfFirst { it.id == channelId }
            if (index >= 0) focusChannelPositionWithRetry(index)
        }
    }

    /** Enfoca la posición indicada tras el layout de la lista; si el ViewHolder aún
     *  no existe, reintenta hasta cuatro veces. */
    private fun focusChannelPositionWithRetry(position: Int, attempt: Int = 0) {
        // Out-of-range positions return at once. Up to four retries 70 ms apart give the holder
        // about 280 ms to appear.
        if (position !in shownChannels.indices) return
        chanList.scrollToPosition(position)
        chanList.post {
            val holder = chanList.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else if (attempt < 4) {
                chanList.postDelayed({ focusChannelPositionWithRetry(position, attempt + 1) }, 70)
            }
        }
    }

    /**
     * The receiver is unregistered once, guarded by the flag.
     */
    override fun onDestroy() {
        if (pipReceiverRegistered) {
            unregisterReceiver(pipActionReceiver)
            pipReceiverRegistered = false
        }
        previewJob?.cancel()
        epgJob?.cancel()
        // El player vive en LiveSession; aquí sólo se desengancha la superficie
        // de esta Activity.
        previewPlayer?.removeListener(previewStateListener)
        // The sink is cleared only if it is still this Activity's, so a newer Activity's sink is
        // left in place.
        if (LiveSession.errorSink === previewErrorSink) LiveSession.errorSink = null
        previewView.player = null
        previewPlayer = null
        // The keep-on flag is cleared so the window cannot stay lit.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    // ── Category rail adapter (TV / tablet / PC) ───────────────────────────

    private class CategoryRbAdapter(
        private val onFocused: (XtreamCategory) -> Unit,
        private val onClicked: (XtreamCategory) -> Unit,
    ) : RecyclerView.Adapter<CategoryRbAdapter.Holder>() {

        private var items: List<XtreamCategory> = emptyList()

        /**
         * Replaces the list and refreshes every row, used for both loading and search filtering.
         */
        fun submit(newItems: List<XtreamCategory>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_rb_live_category, parent, false)
            // The category row layout's root must itself be a TextView.
            return Holder(view as TextView)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val category = items[position]
            holder.text.text = category.name
            // Listeners are set again on each bind because recycled holders would otherwise still
            // point at their old category.
            holder.text.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) onFocused(category)
            }
            holder.text.setOnClickListener { onClicked(category) }
        }

        override fun getItemCount() = items.size

        class Holder(val text: TextView) : RecyclerView.ViewHolder(text)
    }

    /**
     * The channel list is fixed per adapter instance; only the favourite ids can change.
     */
    private class LiveChannelRbAdapter(
        private val items: List<LiveChannel>,
        private val showArchive: Boolean,
        private var favoriteIds: Set<Long>,
        private val onFocused: (LiveChannel) -> Unit,
        private val onClick: (LiveChannel) -> Unit,
    ) : RecyclerView.Adapter<LiveChannelRbAdapter.Holder>() {

        /**
         * Rebinds all rows so every star reflects the new set.
         */
        fun refreshFavorites(newIds: Set<Long>) {
            favoriteIds = newIds
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_rb_live_channel, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val channel = items[position]
            // Number column: prefer the server-provided channel number; fall back
            // to the 1-based list position when the provider listed none.
            holder.num.text = (channel.num ?: (position + 1)).toString()
            ImageLoader.loadSmallInto(holder.logo, channel.iconUrl)
            // The archive marker needs both the setting and the channel's archive flag.
            holder.archive.visibility = if (showArchive && channel.hasArchive) View.VISIBLE else View.GONE
            holder.name.text = channel.name
            val isFav = favoriteIds.contains(channel.id)
            holder.fav.text = if (isFav) "★" else "☆"
            holder.fav.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (isFav) R.color.innova_accent else R.color.innova_text_tertiary,
                ),
            )
            // Focus feeds the tune-or-explore decision in bindChannelAdapter; a click goes to
            // onChannelClick.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) onFocused(channel)
            }
            holder.itemView.setOnClickListener { onClick(channel) }
        }

        override fun getItemCount() = items.size

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val num: TextView = view.findViewById(R.id.rbChNum)
            val logo: ImageView = view.findViewById(R.id.rbChLogo)
            val archive: TextView = view.findViewById(R.id.rbChArchive)
            val name: TextView = view.findViewById(R.id.rbChName)
            val fav: TextView = view.findViewById(R.id.rbChFav)
        }
    }

    companion object {
        const val EXTRA_CHANNEL_ID = "channel_id"
        /**
         * Catch-up receives the same channel id under both keys.
         */
        const val EXTRA_CHANNEL_ID_ALT = "preselect_channel_id"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        private const val CATCHUP_CLASS = "com.dratatix.player.ui.CatchUpActivity"
        private const val ACTION_PIP_TOGGLE_PREVIEW = "com.dratatix.player.action.PIP_TOGGLE_PREVIEW"
        /**
         * Fixed request code that lets the PiP PendingIntent be replaced in place.
         */
        private const val PIP_TOGGLE_REQUEST_PREVIEW = 7102
        /**
         * Tune delay for focus and automatic picks; clicks skip it.
         */
        private const val PREVIEW_DEBOUNCE_MS = 400L
        /**
         * Wait before fetching the guide of an explored row.
         */
        private const val EXPLORE_EPG_DEBOUNCE_MS = 200L
    }
}
