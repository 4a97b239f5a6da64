/*
 * Shows the details of one VOD title from the active Xtream source and starts its playback or
 * trailer. onCreate applies the device mode, checks the parental section block and reads the title
 * id. It then loads the detail in a lifecycle coroutine, renders it, and wires the Play, Trailer
 * and Favorite buttons. Play needs premium, and titles found in the provider's adult id list must
 * pass the parental adult check first. onResume refreshes the resume label, and the download label
 * when that button is visible. Download state is looked up by a key built from the catalog source
 * id and the title id.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.data.Ratings
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.VodDetail
import com.dratatix.player.data.WatchProgress
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.data.XtreamSource
import com.dratatix.player.databinding.ActivityMovieDetailBinding
import kotlinx.coroutines.launch

/**
 * A VOD title's detail screen: poster, meta, plot, cast and director, plus a
 * Play action. The detail is loaded with [XtreamClient.vodInfo] and the stream
 * is built from it via [XtreamClient.movieUrl]. If loading fails an error
 * message is shown instead.
 */
class MovieDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any early return, so later callbacks can use it.
     * refreshResumeLabel still checks it is initialized before use.
     */
    private lateinit var binding: ActivityMovieDetailBinding
    /**
     * One client serves the detail load, the adult-id lookups and the stream URL built for
     * playback or download.
     */
    private val client = XtreamClient()

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context in the one returned by createLanguageContext, so the getString
        // calls on this screen resolve through it.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityMovieDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Parental PIN gate before any detail is rendered.
        if (ParentalStore.isSectionBlocked(this, "movies") &&
            !ParentalStore.isUnlocked(this)) {
            // On success recreate() runs onCreate again, which repeats the gate check. A false
            // result closes the screen.
            ParentalGate.promptPin(this) { ok -> if (ok) recreate() else finish() }
            return
        }

        // 0L is the default when the extra is absent. Together with a missing source, it shows the
        // no-source message and stops before any network call.
        val vodId = intent.getLongExtra(EXTRA_VOD_ID, 0L)
        val src = SourcesStore.activeXtream(this)
        if (src == null || vodId == 0L) {
            showMessage(R.string.error_no_source)
            return
        }

        binding.playButton.applyTvFocus()
        binding.loadingBar.visibility = View.VISIBLE
        // The coroutine is bound to the activity lifecycle. An exception from vodInfo, render or
        // the button setup lands in the catch, which hides the spinner and shows the load-failed
        // message.
        lifecycleScope.launch {
            try {
                val detail = client.vodInfo(src, vodId)
                binding.loadingBar.visibility = View.GONE
                render(detail)
                // The listener is set only after a successful load, so detail is always present.
                // Each tap checks premium again before anything else.
                binding.playButton.setOnClickListener {
                    if (!PremiumGate.requirePremium(this@MovieDetailActivity)) return@setOnClickListener
                    // The stream URL is built at tap time from the source and detail captured when
                    // the screen loaded.
                    val startPlayback = {
                        PlayerActivity.start(
                            this@MovieDetailActivity,
                            url = client.movieUrl(src, detail),
                            title = detail.name,
                            contentKind = "vod",
                            contentId = detail.id,
                            description = detail.plot,
                            posterUrl = detail.posterUrl,
                        )
                    }
                    // Adult titles go through the parental gate first.
                    lifecycleScope.launch {
                        // The adult id list is fetched again on every tap. If the lookup throws,
                        // the title counts as adult, so a failed lookup still goes through the
                        // parental check instead of playing directly.
                        val isAdult = try {
                            client.adultVodIds(src).contains(detail.id)
                        } catch (e: Exception) {
                            true
                        }
                        if (isAdult) ParentalGate.ensureAdultPlayback(
                            this@MovieDetailActivity,
                            "vod",
                            "detail",
                        ) { startPlayback() }
                        else startPlayback()
                    }
                }
                // Called only on the success path. It keeps the download button hidden, so the
                // onResume download refresh is skipped.
                setupDownloadButton(src, detail, vodId)
                // Show a trailer button if the provider supplied one.
                setupTrailerButton(detail)
            } catch (e: Exception) {
                binding.loadingBar.visibility = View.GONE
                showMessage(R.string.error_load_failed)
            }
        }
    }

    /**
     * Show a Trailer button when the provider supplied a trailer link, and
     * open it on tap. Adult titles go through the parental gate first.
     */
    private fun setupTrailerButton(detail: VodDetail) {
        // With a blank trailer link the method returns without showing or wiring the button.
        if (detail.trailerUrl.isBlank()) return
        binding.trailerButton.applyTvFocus()
        binding.trailerButton.visibility = View.VISIBLE
        binding.trailerButton.setOnClickListener {
            val doOpen: () -> Unit = {
                TrailerActions.open(this@MovieDetailActivity, detail.trailerUrl, detail.name)
            }
            // The source is read again at tap time. With no active source the trailer opens
            // without the adult lookup.
            val src = SourcesStore.activeXtream(this@MovieDetailActivity)
            if (src == null) doOpen() else lifecycleScope.launch {
                // Same rule as for Play: a failed lookup is treated as adult.
                val isAdult = try {
                    client.adultVodIds(src).contains(detail.id)
                } catch (e: Exception) {
                    true
                }
                if (isAdult) ParentalGate.ensureAdultPlayback(
                    this@MovieDetailActivity,
                    "vod",
                    "detail",
                ) { doOpen() }
                else doOpen()
            }
        }
    }

    /**
     * Fills the text views from the loaded detail, then shows the Play button and binds the
     * favorite toggle.
     */
    private fun render(detail: VodDetail) {
        binding.detailTitle.text = detail.name
        if (detail.posterUrl.isNotBlank()) {
            ImageLoader.loadInto(binding.detailPoster, detail.posterUrl)
        }
        // Only fields that are present are joined with " · ". For example, year 2019 and genre
        // Drama with nothing else gives "<year label>: 2019 · <genre label>: Drama".
        binding.detailMeta.text = buildList {
            detail.year?.let { add("${getString(R.string.detail_year)}: $it") }
            if (detail.genre.isNotBlank()) add("${getString(R.string.detail_genre)}: ${detail.genre}")
            if (detail.duration.isNotBlank()) add("${getString(R.string.detail_duration)}: ${detail.duration}")
            // A null result from Ratings.display leaves the rating out of the line.
            Ratings.display(detail.rating)?.let {
                add("${getString(R.string.detail_rating)}: ★ $it")
            }
        }.joinToString(" · ")
        // A blank line is added only before the cast or director section when earlier text exists.
        // If every section is blank the view is hidden.
        binding.detailPlot.text = buildString {
            if (detail.plot.isNotBlank()) append(getString(R.string.detail_plot)).append('\n').append(detail.plot)
            if (detail.cast.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append(getString(R.string.detail_cast)).append(": ").append(detail.cast)
            }
            if (detail.director.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append(getString(R.string.detail_director)).append(": ").append(detail.director)
            }
        }.also { binding.detailPlot.visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE }
        // Must come before refreshResumeLabel, which returns early while the button is not
        // visible.
        binding.playButton.visibility = View.VISIBLE
        // Show a resume label when there is stored progress.
        refreshResumeLabel(detail.id)
        binding.playButton.requestFocus()
        bindFavoriteButton(detail)
    }

    /**
     * Phone-mode favorite toggle for the movie currently on screen. Hidden
     * entirely outside [DeviceMode.PHONE].
     */
    private fun bindFavoriteButton(detail: VodDetail) {
        // In any mode other than PHONE, the favorite button is neither shown nor wired.
        if (DeviceModeStore.get(this) != DeviceMode.PHONE) return

        // The entry is built once per render. Toggle and lookup both use its "movie" type and
        // title id.
        val entry = FavoriteEntry(type = "movie", id = detail.id, name = detail.name, imageUrl = detail.posterUrl)
        val button = binding.favoriteButton
        button.visibility = View.VISIBLE
        refreshFavoriteButton(button, entry)
        button.setOnClickListener {
            // The label is refreshed after the toggle by reading the store again, not by flipping
            // the text locally.
            FavoritesStore.toggle(this, entry)
            refreshFavoriteButton(button, entry)
        }
    }

    private fun refreshFavoriteButton(button: Button, entry: FavoriteEntry) {
        button.setText(
            if (FavoritesStore.isFavorite(this, entry.type, entry.id))
                R.string.action_favorite_active
            else
                R.string.action_my_favorite
        )
    }

    /**
     * Also hides the spinner, so callers on early-return paths need not do it.
     */
    private fun showMessage(messageRes: Int) {
        binding.loadingBar.visibility = View.GONE
        binding.messageText.text = getString(messageRes)
        binding.messageText.visibility = View.VISIBLE
    }

    // ---- Offline download ----

    private fun downloadRefKey(vodId: Long): String {
        // Falls back to "src" when no catalog source exists. Source id abc and title 42 give
        // "movie:abc:42".
        val source = Catalog.activeSource(this)?.id ?: "src"
        return "movie:$source:$vodId"
    }

    private fun setupDownloadButton(src: XtreamSource, detail: VodDetail, vodId: Long) {
        // The download button is kept hidden on this screen.
        binding.downloadButton.visibility = View.GONE
    }

    /**
     * READY, DOWNLOADING and QUEUED open the library. PAUSED and FAILED try to resume after the
     * premium check. No record, or any other state, enqueues a new download. After all of them,
     * the label refresh runs 700 ms later.
     */
    private fun handleDownloadClick(vodId: Long, detail: VodDetail, src: XtreamSource) {
        val refKey = downloadRefKey(vodId)
        val existing = MediaLibrary.findByRefKey(this, refKey)
        when (existing?.state) {
            LibraryEntry.State.READY, LibraryEntry.State.DOWNLOADING, LibraryEntry.State.QUEUED ->
                startActivity(DownloadActions.libraryIntent(this))
            LibraryEntry.State.PAUSED, LibraryEntry.State.FAILED -> {
                if (!PremiumGate.requirePremium(this)) return
                // A false return from resume shows a long toast using the source-gone string.
                if (!DownloadActions.resume(this, existing)) {
                    Toast.makeText(this, R.string.download_source_gone, Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                // No record yet — enqueue a fresh download.
                if (!PremiumGate.requirePremium(this)) return
                DownloadActions.toastFor(
                    this,
                    DownloadActions.enqueue(this, refKey, detail.name, detail.genre, "movies", client.movieUrl(src, detail)),
                )
            }
        }
        // Refresh the button label so it tracks the new state.
        binding.downloadButton.postDelayed({ refreshDownloadButton(vodId) }, 700L)
    }

    /**
     * Maps the stored state to a label. DOWNLOADING and QUEUED share one label, and no record
     * shows the plain download action.
     */
    private fun refreshDownloadButton(vodId: Long) {
        val existing = MediaLibrary.findByRefKey(this, downloadRefKey(vodId))
        binding.downloadButton.setText(
            when (existing?.state) {
                LibraryEntry.State.READY -> R.string.download_state_ready
                LibraryEntry.State.DOWNLOADING, LibraryEntry.State.QUEUED -> R.string.download_state_active
                LibraryEntry.State.PAUSED -> R.string.download_state_paused
                LibraryEntry.State.FAILED -> R.string.download_state_failed
                else -> R.string.download_action
            },
        )
    }

    /**
     * Runs each time the screen comes back, for example after the player closes. It re-reads the
     * title id so a resume position saved during playback appears on the Play button.
     */
    override fun onResume() {
        super.onResume()
        val vodId = intent.getLongExtra(EXTRA_VOD_ID, 0L)
        if (vodId != 0L && binding.downloadButton.visibility == View.VISIBLE) {
            refreshDownloadButton(vodId)
        }
        if (vodId != 0L) refreshResumeLabel(vodId)
    }

    /** Reflect any stored resume position in the play button label. */
    private fun refreshResumeLabel(vodId: Long) {
        // onResume can run after a gated onCreate. This and the visibility check keep the label
        // untouched until a detail has rendered.
        if (!::binding.isInitialized) return
        if (binding.playButton.visibility != View.VISIBLE) return
        // A position above zero shows the resume text with the formatted clock. Zero or less shows
        // the plain Play label.
        val ms = WatchProgress.resumePositionMs(this, "vod", vodId)
        binding.playButton.text = if (ms > 0) {
            getString(R.string.rb_c_resume_from, formatClock(ms))
        } else {
            getString(R.string.action_play)
        }
    }

    private fun formatClock(ms: Long): String {
        // Hours are not split out: 125000 ms gives 125 s and "2:05", while 3725000 ms gives
        // "62:05".
        val total = ms / 1000
        return "%d:%02d".format(total / 60, total % 60)
    }

    companion object {
        private const val EXTRA_VOD_ID = "vod_id"

        /**
         * Sets the only extra this screen reads. Any caller that omits it, or passes 0, gets the
         * no-source message.
         */
        fun intent(context: Context, vodId: Long): Intent =
            Intent(context, MovieDetailActivity::class.java).putExtra(EXTRA_VOD_ID, vodId)
    }
}
