/*
 * Searches the catalog of live channels, movies and series as the user types, and shows the hits
 * as a vertical list of horizontal poster rails. Text changes go to scheduleSearch, which cancels
 * any pending job and waits. On the first search it loads the catalog once on the IO dispatcher,
 * then filters the three in-memory lists with the accent- and case-folding normalize. showResults
 * builds up to three capped Rails and hands them to RailAdapter, which nests a RailPosterAdapter
 * inside each rail. A tap reaches openPoster, which picks the section from the rail kind and
 * starts the target screen inside ParentalGate.ensureSection.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.Ratings
import com.dratatix.player.data.SeriesItem
import com.dratatix.player.data.VodItem
import com.dratatix.player.databinding.ActivitySearchBinding
import com.dratatix.player.databinding.ItemRbPosterBinding
import com.dratatix.player.databinding.ItemRbSearchRailBinding
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Global accent-insensitive search across the whole catalog (live channels,
 * movies, series). Live channels match on names only; movies and series also
 * match on aliases. Results render as rails (one per kind); tapping routes
 * through ParentalGate.ensureSection.
 */
class SearchActivity : AppCompatActivity() {

    /**
     * showResults tags each rail with one of these kinds, and openPoster switches on them.
     */
    companion object {
        // Maximum number of hits shown per kind.
        private const val MAX_PER_SECTION = 40

        // Rail kinds.
        private const val KIND_LIVE = "live"
        private const val KIND_VOD = "vod"
        /**
         * openPoster has no separate check for this value: every kind other than KIND_LIVE and
         * KIND_VOD falls to its else branch as series.
         */
        private const val KIND_SERIES = "series"
    }

    /**
     * Assigned in onCreate before the text listener is attached, so every later handler can read
     * it.
     */
    private lateinit var binding: ActivitySearchBinding

    // One row inside a rail: shared by movies/series/live so the rail adapter
    // stays a single dumb poster carousel.
    private data class RailPoster(
        val id: Long,
        val title: String,
        val imageUrl: String,
        val meta: String,
        val ratingRaw: String,
        val channel: LiveChannel? = null,
    )

    /**
     * One horizontal rail: titleRes labels it, kind decides where openPoster routes a tap, and
     * posters holds at most MAX_PER_SECTION entries.
     */
    private data class Rail(
        @StringRes val titleRes: Int,
        val kind: String,
        val posters: List<RailPoster>,
    )

    /**
     * Filled by loadCatalog and empty until then, so filtering before a load finds no hits.
     */
    private var allChannels: List<LiveChannel> = emptyList()
    private var allMovies: List<VodItem> = emptyList()
    private var allSeries: List<SeriesItem> = emptyList()
    /**
     * Set only after all three lists load; a failed load leaves it false, so the next search
     * retries.
     */
    private var catalogLoaded = false
    /**
     * The latest debounced search, cancelled on each text change so only the last query runs to
     * completion.
     */
    private var searchJob: Job? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The outer list of rails scrolls vertically; each rail gets its own horizontal manager in
        // RailAdapter.
        binding.searchRecycler.layoutManager = LinearLayoutManager(this)
        binding.searchRecycler.setHasFixedSize(true)
        binding.searchMessage.text = getString(R.string.search_start_hint)

        binding.searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Fires on every edit, deletions included; null text becomes an empty query, which
                // scheduleSearch treats as too short.
                scheduleSearch(s?.toString().orEmpty())
            }
        })
        binding.searchField.requestFocus()
    }

    // Debounced search: typing cancels the pending search and waits 400 ms.
    private fun scheduleSearch(query: String) {
        // Cancel first, so that shortening the query also stops a pending search from replacing
        // the hint with stale results.
        searchJob?.cancel()
        // A query under two characters after trimming, e.g. " a ", clears the results and shows
        // the start hint without loading the catalog.
        if (query.trim().length < 2) {
            binding.searchRecycler.adapter = null
            binding.searchMessage.text = getString(R.string.search_start_hint)
            binding.searchMessage.isVisible = true
            return
        }
        // Runs on the lifecycle scope, so leaving the activity cancels it as well.
        searchJob = lifecycleScope.launch {
            // A keystroke within 400 ms cancels this job during the delay, so typing "abc" quickly
            // runs one search, not three.
            delay(400)
            if (!catalogLoaded) loadCatalog()
            showResults(query.trim())
        }
    }

    /**
     * Shows the spinner while the three lists load, and hides it again on success, failure or
     * cancellation.
     */
    private suspend fun loadCatalog() {
        binding.searchLoading.isVisible = true
        try {
            // Loads the lists off the main thread; the null second argument is passed unchanged to
            // each Catalog call.
            withContext(Dispatchers.IO) {
                allChannels = Catalog.liveStreams(this@SearchActivity, null)
                allMovies = Catalog.vodStreams(this@SearchActivity, null)
                allSeries = Catalog.seriesList(this@SearchActivity, null)
            }
            catalogLoaded = true
        } catch (e: CancellationException) {
            binding.searchLoading.isVisible = false
            throw e
        } catch (e: Exception) {
            // Leave whatever was loaded; the empty/no-results message covers it, and the next
            // search fetches the catalog again.
        }
        binding.searchLoading.isVisible = false
    }

    private fun showResults(query: String) {
        // The needle and every name pass through the same normalize, so "Cafe" matches "Café" and
        // "CAFÉ".
        val needle = normalize(query)
        val rails = mutableListOf<Rail>()

        // filter scans the whole list before take, so the cap limits what is shown, not the work
        // done.
        val liveHits = allChannels
            .filter { normalize(it.name).contains(needle) }
            .take(MAX_PER_SECTION)
        if (liveHits.isNotEmpty()) {
            rails += Rail(
                R.string.nav_live, KIND_LIVE,
                liveHits.map {
                    // Live posters carry the channel itself, because openPoster needs it to build
                    // the stream URL; meta and rating stay empty, so both labels hide.
                    RailPoster(it.id, it.name, it.iconUrl, "", "", channel = it)
                },
            )
        }

        val movieHits = allMovies
            .filter {
                // Names and aliases are both normalized for every item on every search; either one
                // containing the needle counts as a hit.
                normalize(it.name).contains(needle) ||
                    normalize(it.aliases).contains(needle)
            }
            .take(MAX_PER_SECTION)
        if (movieHits.isNotEmpty()) {
            rails += Rail(
                R.string.nav_movies, KIND_VOD,
                movieHits.map {
                    // Meta is the year, or empty when the year is null, which hides the meta line.
                    RailPoster(
                        it.id, it.name, it.posterUrl,
                        it.year?.toString().orEmpty(), it.rating,
                    )
                },
            )
        }

        val seriesHits = allSeries
            .filter {
                normalize(it.name).contains(needle) ||
                    normalize(it.aliases).contains(needle)
            }
            .take(MAX_PER_SECTION)
        if (seriesHits.isNotEmpty()) {
            rails += Rail(
                R.string.nav_series, KIND_SERIES,
                seriesHits.map {
                    // Meta joins year and genre, e.g. 2019 and "Drama" give "2019 · Drama"; a
                    // blank genre is dropped, and with neither the meta is empty.
                    RailPoster(
                        it.id, it.name, it.coverUrl,
                        listOfNotNull(it.year?.toString(), it.genre.ifBlank { null })
                            .joinToString(" · "),
                        it.rating,
                    )
                },
            )
        }

        // Rails appear in the order they were added: live, movies, series. With no hits at all,
        // the raw query is shown in the no-results message.
        if (rails.isEmpty()) {
            binding.searchRecycler.adapter = null
            binding.searchMessage.text = getString(R.string.search_no_results, query)
            binding.searchMessage.isVisible = true
        } else {
            binding.searchMessage.isVisible = false
            // A new adapter per search replaces the whole list rather than diffing it.
            binding.searchRecycler.adapter = RailAdapter(rails)
        }
    }

    // Strips combining marks and lowercases so matching ignores accents and case.
    private fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)

    /**
     * Each destination starts only inside the ParentalGate.ensureSection callback, keyed by the
     * section string that matches the rail kind.
     */
    private fun openPoster(rail: Rail, poster: RailPoster) {
        when (rail.kind) {
            KIND_LIVE -> {
                // A live poster without a channel ignores the tap.
                val channel = poster.channel ?: return
                ParentalGate.ensureSection(this, "live") {
                    PlayerActivity.start(
                        this, Catalog.liveUrl(this, channel), channel.name, channel,
                    )
                }
            }
            KIND_VOD -> ParentalGate.ensureSection(this, "movies") {
                startActivity(MovieDetailActivity.intent(this, poster.id))
            }
            else -> ParentalGate.ensureSection(this, "series") {
                startActivity(SeriesDetailActivity.intent(this, poster.id))
            }
        }
    }

    // --- Rail adapters ----

    private inner class RailAdapter(private val rails: List<Rail>) :
        RecyclerView.Adapter<RailAdapter.Holder>() {

        inner class Holder(val binding: ItemRbSearchRailBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemRbSearchRailBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val rail = rails[position]
            holder.binding.rbRailTitle.setText(rail.titleRes)
            holder.binding.rbRailRecycler.apply {
                // A fresh horizontal manager and poster adapter are set on every bind, since a
                // recycled holder may have shown another rail.
                layoutManager = LinearLayoutManager(
                    this@SearchActivity, LinearLayoutManager.HORIZONTAL, false,
                )
                setHasFixedSize(true)
                adapter = RailPosterAdapter(rail)
            }
        }

        override fun getItemCount() = rails.size
    }

    private inner class RailPosterAdapter(private val rail: Rail) :
        RecyclerView.Adapter<RailPosterAdapter.Holder>() {

        inner class Holder(val binding: ItemRbPosterBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val holder = Holder(
                ItemRbPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            )
            // Fixed 168dp poster width.
            holder.binding.root.layoutParams =
                (holder.binding.root.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // Converts 168dp to pixels, e.g. a density of 2.0 gives 336 px; the cast above
                    // requires the inflated root to have MarginLayoutParams.
                    width = (168 * parent.context.resources.displayMetrics.density).toInt()
                }
            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val poster = rail.posters[position]
            val b = holder.binding
            b.rbPosterTitle.text = poster.title
            b.rbPosterMeta.text = poster.meta
            // Hidden for live posters and for movies without a year.
            b.rbPosterMeta.isVisible = poster.meta.isNotBlank()
            ImageLoader.loadInto(b.rbPosterImage, poster.imageUrl)
            // A null from Ratings.display hides the rating line; otherwise the value is shown
            // after a star.
            val rating = Ratings.display(poster.ratingRaw)
            b.rbPosterRating.text = rating?.let { "★ $it" }.orEmpty()
            b.rbPosterRating.isVisible = rating != null
            // Progress and favourite markers are hidden in search results.
            b.rbPosterProgress.isVisible = false
            b.rbPosterFav.isVisible = false

            b.root.applyTvFocus()
            // The listener captures this rail and poster, so the tap routes by the right kind even
            // after the holder is rebound.
            b.root.setOnClickListener { openPoster(rail, poster) }
        }

        override fun getItemCount() = rail.posters.size
    }
}
