/*
 * Builds the phone home screen for the active source. load() clears the screen, fetches the live,
 * movie and series lists from Catalog in a coroutine, then draws the rails and a hero banner.
 * rebuildRails() redraws every rail from the cached lists plus the recent and favourite stores,
 * then starts a spaced-out lookup of the current programme for the channels shown. Guide results
 * are kept in epgCache and pushed into each channel adapter. onResume does a full reload only when
 * the active source id changed; otherwise it just redraws rails that were already built.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgNow
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.RecentChannelsStore
import com.dratatix.player.data.SeriesItem
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.VodItem
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.data.XtreamSource
import com.dratatix.player.databinding.ActivityPhoneHomeBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PhoneHomeActivity : AppCompatActivity() {

    private val client = XtreamClient()
    private lateinit var binding: ActivityPhoneHomeBinding

    /**
     * Id of the source whose data the three lists hold, or null when there is no source; onResume
     * compares it with the active source to choose a reload or a redraw.
     */
    private var loadedSourceId: String? = null
    private var liveItems: List<LiveChannel> = emptyList()
    private var movieItems: List<VodItem> = emptyList()
    private var seriesItems: List<SeriesItem> = emptyList()
    /**
     * True only after a load produced at least one non-empty list, so onResume never redraws over
     * an error or empty message.
     */
    private var railsBuilt = false

    private var epgJob: Job? = null
    /**
     * Channel id to current programme; a null result is stored too, so a failed or empty lookup is
     * not repeated until load clears the map.
     */
    private val epgCache = HashMap<Long, EpgNow?>()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityPhoneHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        PhoneNav.setup(this, binding.bottomNavInclude, PhoneDest.HOME)

        binding.headerSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.addSourceButton.setOnClickListener {
            startActivity(Intent(this, AddSourceActivity::class.java))
        }
        // The first callback given to ParentalGate closes this screen; the second does nothing.
        load()
        ParentalGate.ensureAppStart(
            this,
            { finish() },
            {}
        )
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate; load has already set loadedSourceId to the same
        // id, so no second load starts.
        val id = Catalog.activeSource(this)?.id
        if (id != loadedSourceId) {
            loadedSourceId = id
            load()
        } else if (railsBuilt) {
            rebuildRails()
        }
    }

    private fun load() {
        val source = Catalog.activeSource(this)
        loadedSourceId = source?.id
        // A reload starts from a clean screen: no rails, message or guide data of an earlier
        // source stay.
        railsBuilt = false
        // The job is cancelled before the cache is cleared so a lookup still running for the old
        // source cannot write its entries into the new cache.
        epgJob?.cancel()
        epgCache.clear()
        binding.railsContainer.removeAllViews()
        binding.messageText.visibility = View.GONE
        if (source == null) {
            binding.headerSourceName.text = getString(R.string.app_name)
            binding.heroInclude.root.visibility = View.GONE
            binding.emptyStateCard.visibility = View.VISIBLE
            return
        }
        binding.headerSourceName.text = source.name
        binding.emptyStateCard.visibility = View.GONE
        binding.loadingBar.visibility = View.VISIBLE

        // The lists are fetched one after another; if any call throws, the catch shows the error
        // text and railsBuilt stays false.
        lifecycleScope.launch {
            try {
                liveItems = Catalog.liveStreams(this@PhoneHomeActivity, null)
                movieItems = Catalog.vodStreams(this@PhoneHomeActivity, null)
                seriesItems = Catalog.seriesList(this@PhoneHomeActivity, null)
                binding.loadingBar.visibility = View.GONE
                // Only when all three lists are empty; one non-empty list is enough to build
                // rails.
                if (liveItems.isEmpty() && movieItems.isEmpty() && seriesItems.isEmpty()) {
                    binding.heroInclude.root.visibility = View.GONE
                    binding.messageText.visibility = View.VISIBLE
                    binding.messageText.setText(R.string.empty_category)
                    return@launch
                }
                railsBuilt = true
                rebuildRails()
                // The hero needs the source from SourcesStore; without one it is hidden even
                // though the rails are shown.
                val activeSource = SourcesStore.activeXtream(this@PhoneHomeActivity)
                if (activeSource != null) bindHero(activeSource)
                else binding.heroInclude.root.visibility = View.GONE
            } catch (_: Exception) {
                binding.loadingBar.visibility = View.GONE
                binding.heroInclude.root.visibility = View.GONE
                binding.messageText.visibility = View.VISIBLE
                binding.messageText.setText(R.string.error_load_failed)
            }
        }
    }

    /**
     * Rails are added in a fixed order: live, movies, series, continue watching, favourites, then
     * the shortcut row. The running guide job is cancelled because the adapters it feeds are being
     * replaced.
     */
    private fun rebuildRails() {
        epgJob?.cancel()
        val container = binding.railsContainer
        container.removeAllViews()
        val channelAdapters = mutableListOf<PhoneChannelAdapter>()
        val epgChannels = mutableListOf<LiveChannel>()

        if (liveItems.isNotEmpty()) {
            val items = liveItems.take(LIVE_LIMIT)
            val adapter = PhoneChannelAdapter(items) { channel -> playLive(channel) }
            addRailHeader(this, container, getString(R.string.home_live_now)) {
                PhoneNav.goToSection(this, PhoneDest.LIVE)
            }.adapter = adapter
            channelAdapters += adapter
            epgChannels += items
        }
        if (movieItems.isNotEmpty()) {
            addRailHeader(this, container, getString(R.string.home_recent_movies)) {
                PhoneNav.goToSection(this, PhoneDest.MOVIES)
            }.adapter = PhonePosterAdapter(
                movieItems.take(20).map { PhonePoster(it.id, it.name, it.posterUrl, it.rating) }
            ) { p -> startActivity(MovieDetailActivity.intent(this, p.id)) }
        }
        if (seriesItems.isNotEmpty()) {
            addRailHeader(this, container, getString(R.string.home_recent_series)) {
                PhoneNav.goToSection(this, PhoneDest.SERIES)
            }.adapter = PhonePosterAdapter(
                seriesItems.take(20).map { PhonePoster(it.id, it.name, it.coverUrl, it.rating) }
            ) { p -> startActivity(SeriesDetailActivity.intent(this, p.id)) }
        }
        // Recent ids are matched against the loaded live list, so entries missing from this source
        // are dropped before the cap. For example, 25 recents with 3 not found leave 22, and the
        // first 20 are kept.
        val recent = RecentChannelsStore.all(this)
            .mapNotNull { r -> liveItems.firstOrNull { it.id == r.id } }
            .take(RECENT_LIMIT)
        if (recent.isNotEmpty()) {
            val adapter = PhoneChannelAdapter(recent) { c -> playLive(c) }
            addRailHeader(this, container, getString(R.string.home_continue_watching), null).adapter = adapter
            channelAdapters += adapter
            // A channel in both the live and recent rails is added twice here; loadEpgFor removes
            // duplicate ids before making requests.
            epgChannels += recent
        }
        val favs = FavoritesStore.all(this)
        if (favs.isNotEmpty()) {
            // Favourites carry no rating, so an empty string is passed.
            val posters = favs.map { PhonePoster(it.id, it.name, it.imageUrl, "") }
            // Found by position, not id: favourites of different types can share an id.
            addRailHeader(this, container, getString(R.string.home_favorites), null).adapter =
                PhonePosterAdapter(posters) { p -> openFavorite(favs[posters.indexOfFirst { it === p }]) }
        }
        val shortcuts = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val library = Button(this).apply {
            text = getString(R.string.nav_library)
            setOnClickListener { startActivity(Intent(this@PhoneHomeActivity, LibraryActivity::class.java)) }
        }
        val multiview = Button(this).apply {
            text = getString(R.string.multiview_label)
            setOnClickListener { startActivity(Intent(this@PhoneHomeActivity, MultiviewActivity::class.java)) }
        }
        // Zero width with weight 1 gives each of the two buttons half of the row.
        val weight = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        shortcuts.addView(library, weight)
        shortcuts.addView(multiview, weight)
        container.addView(shortcuts)

        // The guide is only looked up when a channel rail exists.
        if (epgChannels.isNotEmpty()) loadEpgFor(epgChannels, channelAdapters)
    }

    private fun playLive(channel: LiveChannel) {
        PlayerActivity.start(this, Catalog.liveUrl(this, channel), channel.name, channel)
    }

    private fun loadEpgFor(channels: List<LiveChannel>, adapters: List<PhoneChannelAdapter>) {
        val byId = channels.associateBy { it.id }
        // Only ids not yet cached are requested. On a redraw after onResume every id is usually
        // cached, so this list is empty and only bindAll runs.
        val ids = channels.map { it.id }.distinct().filter { !epgCache.containsKey(it) }
        // Pushes every cached entry into every adapter, including ids that adapter does not show.
        fun bindAll() {
            // Time in whole seconds since the epoch, the unit passed to Catalog.epgNow.
            val now = System.currentTimeMillis() / 1000
            epgCache.forEach { (id, epg) -> adapters.forEach { it.bindEpg(id, epg, now) } }
        }
        if (ids.isEmpty()) {
            bindAll()
            return
        }
        // Requests run one at a time, with EPG_GAP_MS after each one, so 20 uncached channels add
        // 20 × 120 ms = 2.4 s of waiting on top of the request time.
        epgJob = lifecycleScope.launch {
            for (id in ids) {
                val channel = byId[id] ?: continue
                val epg = try {
                    Catalog.epgNow(this@PhoneHomeActivity, channel, System.currentTimeMillis() / 1000)
                } catch (e: Exception) { null }
                epgCache[id] = epg
                val now = System.currentTimeMillis() / 1000
                adapters.forEach { it.bindEpg(id, epg, now) }
                // Pause between requests so the EPG lookups are spread out
                delay(EPG_GAP_MS)
            }
        }
        // Binds the entries already cached so those channels show their programme without waiting
        // for the loop.
        bindAll()
    }

    override fun onDestroy() {
        epgJob?.cancel()
        super.onDestroy()
    }

    /**
     * The hero shows the first movie, or if there are none the first series, or is hidden. A
     * detail request then refines it in the background, and a failure leaves the first binding in
     * place.
     */
    private fun bindHero(source: XtreamSource) {
        val hero = PhoneHero(this, binding.heroInclude)
        val movie = movieItems.firstOrNull()
        if (movie != null) {
            hero.bind(
                HeroData(
                    "movie", movie.id, movie.name, movie.posterUrl, movie.posterUrl, movie.rating,
                    movie.year?.toString().orEmpty(),
                    FavoriteEntry("movie", movie.id, movie.name, movie.posterUrl)
                )
            ) { startActivity(MovieDetailActivity.intent(this, movie.id)) }
            lifecycleScope.launch {
                try {
                    val info = client.vodInfo(source, movie.id)
                    // A blank or missing backdrop falls back to the poster; if both are blank, the
                    // image set by hero.bind stays.
                    val image = info.backdropUrl?.ifBlank { null } ?: info.posterUrl
                    if (!image.isNullOrBlank()) ImageLoader.loadLargeInto(binding.heroInclude.heroImage, image)
                    // Duration, genre and year, without blanks, joined with " · "; the meta text
                    // is replaced only when at least one value is present.
                    val meta = listOfNotNull(info.duration, info.genre, info.year?.toString())
                        .filter { it.isNotBlank() }
                    if (meta.isNotEmpty()) binding.heroInclude.heroMeta.text = meta.joinToString(" · ")
                } catch (_: Exception) {}
            }
            return
        }
        val series = seriesItems.firstOrNull()
        if (series != null) {
            // Same fallback as for movies: a blank backdrop gives way to the cover.
            val image = series.backdropUrl?.ifBlank { null } ?: series.coverUrl
            hero.bind(
                HeroData(
                    "series", series.id, series.name, image, series.coverUrl, series.rating,
                    listOfNotNull(series.year?.toString(), series.genre.takeIf { it.isNotBlank() })
                        .joinToString(" · "),
                    FavoriteEntry("series", series.id, series.name, series.coverUrl)
                )
            ) { startActivity(SeriesDetailActivity.intent(this, series.id)) }
            lifecycleScope.launch {
                try {
                    val info = client.seriesInfo(source, series.id)
                    if (info.seasons.isNotEmpty()) {
                        // The season count is put before the meta text already shown, and a blank
                        // part is left out of the join.
                        val current = binding.heroInclude.heroMeta.text.toString()
                        val seasons = resources.getQuantityString(
                            R.plurals.seasons_count, info.seasons.size, info.seasons.size
                        )
                        binding.heroInclude.heroMeta.text =
                            listOf(seasons, current).filter { it.isNotBlank() }.joinToString(" · ")
                    }
                } catch (_: Exception) {}
            }
            return
        }
        hero.hide()
    }

    companion object {
        private const val LIVE_LIMIT = 20
        private const val RECENT_LIMIT = 20
        /**
         * Pause in milliseconds after each guide request.
         */
        private const val EPG_GAP_MS = 120L
    }

    /**
     * Unknown types do nothing. For live entries the channel list is fetched again and matched by
     * id; if the fetch fails or no channel matches, nothing opens.
     */
    private fun openFavorite(entry: FavoriteEntry) {
        when (entry.type) {
            "movie" -> startActivity(MovieDetailActivity.intent(this, entry.id))
            "series" -> startActivity(SeriesDetailActivity.intent(this, entry.id))
            "live" -> lifecycleScope.launch {
                val channel = try {
                    Catalog.liveStreams(this@PhoneHomeActivity, null).firstOrNull { it.id == entry.id }
                } catch (e: Exception) {
                    null
                }
                if (channel != null) {
                    PlayerActivity.start(
                        this@PhoneHomeActivity, Catalog.liveUrl(this@PhoneHomeActivity, channel), channel.name, channel
                    )
                }
            }
        }
    }
}
