/*
 * Builds a phone screen for either movies or series from the active Xtream source: a hero
 * billboard for the first fetched title, then one poster rail per category, plus a trailing rail
 * for titles whose category was not kept. The kind comes from the launching intent, and a new
 * intent with a different kind recreates the activity. load() picks the movie or series path,
 * which fetches categories and a full list, binds the hero, fetches category rails in bounded
 * parallel, and appends rails in category order. The hero is then enriched in the background from
 * a per-title info call.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SeriesItem
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.VodItem
import com.dratatix.player.data.XtreamCategory
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.data.XtreamSource
import com.dratatix.player.databinding.ActivityPhoneSectionBinding
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Phone Movies (VOD) / Series section: a hero billboard for the first title plus a
 * poster rail per category.
 */
class PhoneSectionActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before load() runs, so every later view access depends on that order.
     */
    private lateinit var binding: ActivityPhoneSectionBinding
    /**
     * Shared by the rail fetches and the hero enrichment calls.
     */
    private val client = XtreamClient()
    /**
     * Only "SERIES" selects the series path; any other value takes the movie path.
     */
    private var kind: String = "MOVIES"

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context before the activity attaches, so resources and getString see the
        // language context.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        // A missing extra falls back to "MOVIES".
        kind = intent.getStringExtra(EXTRA_KIND) ?: "MOVIES"
        binding = ActivityPhoneSectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        PhoneNav.setup(this, binding.bottomNavInclude, if (kind == "SERIES") PhoneDest.SERIES else PhoneDest.MOVIES)
        binding.headerSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Runs after the binding is set and the navigation is wired, because load() writes
        // straight into the views.
        load()
    }

    /** PhoneNav reuses this instance (SINGLE_TOP) for Movies ↔ Series: show the kind it is sent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Nothing happens when the same kind is sent again, so the current rails are kept.
        // setIntent comes first so that the recreated onCreate reads the new extra.
        if (intent.getStringExtra(EXTRA_KIND) != kind) {
            setIntent(intent)
            recreate()
        }
    }

    private fun load() {
        // With no Xtream source, only a message is shown; an active M3u source gets its own text
        // instead of the no-source text.
        val source = SourcesStore.activeXtream(this)
        if (source == null) {
            val active = Catalog.activeSource(this)
            binding.headerSourceName.text = active?.name ?: getString(R.string.app_name)
            binding.heroInclude.root.visibility = View.GONE
            binding.messageText.visibility = View.VISIBLE
            binding.messageText.setText(
                if (active is PlayerSource.M3u) R.string.empty_m3u_vod else R.string.error_no_source,
            )
            return
        }
        binding.headerSourceName.text = source.name
        binding.loadingBar.visibility = View.VISIBLE
        // Tied to the activity lifecycle. Any exception from either path replaces the hero with
        // the load-failed message.
        lifecycleScope.launch {
            try {
                if (kind == "SERIES") loadSeries(source) else loadMovies(source)
                binding.loadingBar.visibility = View.GONE
            } catch (e: Exception) {
                binding.loadingBar.visibility = View.GONE
                binding.heroInclude.root.visibility = View.GONE
                binding.messageText.visibility = View.VISIBLE
                binding.messageText.setText(R.string.error_load_failed)
            }
        }
    }

    private suspend fun loadMovies(source: XtreamSource) {
        // Categories with a null or blank id are dropped here, so their titles can only appear in
        // the trailing uncategorized rail.
        val categories = client.vodCategories(source).filter { !it.id.isNullOrBlank() }
        // Fetched with a null category; this list feeds both the hero and the uncategorized rail.
        val all = client.vodStreams(source, null)
        // When this list is empty, no rails are built, even if categories exist.
        if (all.isEmpty()) {
            showEmpty()
            return
        }
        bindMovieHero(source, all.first())

        // Fetch each category's rail in parallel, at most RAIL_FETCH_CONCURRENCY at a time;
        // a failed category yields an empty rail.
        val gate = Semaphore(RAIL_FETCH_CONCURRENCY)
        // coroutineScope waits for every fetch, and awaitAll returns results in category order, so
        // railItems[index] matches categories[index]. With 10 categories and 4 permits, at most 4
        // requests are in flight at once.
        val railItems = coroutineScope {
            categories.map { category ->
                async {
                    gate.withPermit {
                        try {
                            client.vodStreams(source, category.id)
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                }
            }.awaitAll()
        }
        // Rails are appended in category order, and categories with no items get no rail.
        categories.forEachIndexed { index, category ->
            val items = railItems[index]
            if (items.isNotEmpty()) addMovieRail(category, items)
        }

        // A title with categoryId "7" lands here when no kept category has id "7".
        val categorizedIds = categories.map { it.id }.toSet()
        val uncategorized = all.filter { it.categoryId !in categorizedIds }
        if (uncategorized.isNotEmpty()) addMovieRail(null, uncategorized)
    }

    private suspend fun loadSeries(source: XtreamSource) {
        val categories = client.seriesCategories(source).filter { !it.id.isNullOrBlank() }
        val all = client.seriesList(source, null)
        // Same empty rule as movies: no hero and no rails.
        if (all.isEmpty()) {
            showEmpty()
            return
        }
        bindSeriesHero(source, all.first())

        // Bounded-parallel fetch, mirroring [loadMovies].
        val gate = Semaphore(RAIL_FETCH_CONCURRENCY)
        val railItems = coroutineScope {
            categories.map { category ->
                async {
                    gate.withPermit {
                        try {
                            client.seriesList(source, category.id)
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                }
            }.awaitAll()
        }
        categories.forEachIndexed { index, category ->
            val items = railItems[index]
            if (items.isNotEmpty()) addSeriesRail(category, items)
        }

        // Titles outside every kept category go into a final rail titled with all_categories.
        val categorizedIds = categories.map { it.id }.toSet()
        val uncategorized = all.filter { it.categoryId !in categorizedIds }
        if (uncategorized.isNotEmpty()) addSeriesRail(null, uncategorized)
    }

    private fun showEmpty() {
        // Hides the hero so that only the empty-category message is visible.
        binding.heroInclude.root.visibility = View.GONE
        binding.messageText.visibility = View.VISIBLE
        binding.messageText.setText(R.string.empty_category)
    }

    private fun addMovieRail(category: XtreamCategory?, items: List<VodItem>) {
        // For a category with 12 items, the title is built from category_count with the name and
        // 12; the uncategorized rail uses the all_categories text instead.
        val title = if (category != null) {
            getString(R.string.category_count, category.name, items.size)
        } else {
            getString(R.string.all_categories)
        }
        val rail = addRailHeader(this, binding.railsContainer, title) {
            // The uncategorized rail opens the list with an empty category id.
            startActivity(ItemListActivity.intent(this, "vod", category?.id ?: "", category?.name ?: getString(R.string.all_categories)))
        }
        // Each poster carries the item id, which a tap passes to the detail screen.
        rail.adapter = PhonePosterAdapter(items.map { PhonePoster(it.id, it.name, it.posterUrl, it.rating) }) { poster ->
            startActivity(MovieDetailActivity.intent(this, poster.id))
        }
        // Per-rail paint diagnostics: records each rendered rail and its size.
        FsDiagnostics.append(this, FsLog.railPaintLine("vod:${category?.id ?: "none"}", items.size))
    }

    private fun addSeriesRail(category: XtreamCategory?, items: List<SeriesItem>) {
        val title = if (category != null) {
            getString(R.string.category_count, category.name, items.size)
        } else {
            getString(R.string.all_categories)
        }
        val rail = addRailHeader(this, binding.railsContainer, title) {
            startActivity(ItemListActivity.intent(this, "series", category?.id ?: "", category?.name ?: getString(R.string.all_categories)))
        }
        rail.adapter = PhonePosterAdapter(items.map { PhonePoster(it.id, it.name, it.coverUrl, it.rating) }) { poster ->
            startActivity(SeriesDetailActivity.intent(this, poster.id))
        }
        // The uncategorized rail is logged under the key "series:none".
        FsDiagnostics.append(this, FsLog.railPaintLine("series:${category?.id ?: "none"}", items.size))
    }

    private fun bindMovieHero(source: XtreamSource, movie: VodItem) {
        val hero = PhoneHero(this, binding.heroInclude)
        // Both image fields start as the poster; the enrichment below may swap in a backdrop.
        hero.bind(HeroData(
            type = "movie",
            id = movie.id,
            title = movie.name,
            imageUrl = movie.posterUrl,
            posterUrl = movie.posterUrl,
            rating = movie.rating,
            metaText = movie.year?.toString() ?: "",
            favoriteEntry = FavoriteEntry(type = "movie", id = movie.id, name = movie.name, imageUrl = movie.posterUrl),
        )) {
            startActivity(MovieDetailActivity.intent(this, movie.id))
        }
        // Enrich the hero with a backdrop and duration/genre/year from the info call;
        // best-effort, a failure leaves the initial bind.
        lifecycleScope.launch {
            try {
                val info = client.vodInfo(source, movie.id)
                // A blank backdrop falls back to the poster, and if both are blank the image from
                // the first bind stays.
                val art = info.backdropUrl.ifBlank { info.posterUrl }
                if (art.isNotBlank()) ImageLoader.loadLargeInto(binding.heroInclude.heroImage, art)
                // With duration "120 min", a blank genre and year 2019, the blank and null entries
                // are filtered out, giving "120 min · 2019".
                val parts = listOf(info.duration, info.genre, info.year?.toString())
                    .filter { !it.isNullOrBlank() }
                // When all three are blank, the year text from the first bind is kept.
                if (parts.isNotEmpty()) {
                    binding.heroInclude.heroMeta.text = parts.joinToString(" · ")
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun bindSeriesHero(source: XtreamSource, series: SeriesItem) {
        val hero = PhoneHero(this, binding.heroInclude)
        // Prefers the backdrop as the hero image. For year 2015 and genre "Drama", metaText is
        // "2015 · Drama"; a blank genre leaves just "2015".
        hero.bind(HeroData(
            type = "series",
            id = series.id,
            title = series.name,
            imageUrl = series.backdropUrl.ifBlank { series.coverUrl },
            posterUrl = series.coverUrl,
            rating = series.rating,
            metaText = listOfNotNull(series.year?.toString(), series.genre.takeIf { it.isNotBlank() }).joinToString(" · "),
            favoriteEntry = FavoriteEntry(type = "series", id = series.id, name = series.name, imageUrl = series.coverUrl),
        )) {
            startActivity(SeriesDetailActivity.intent(this, series.id))
        }
        // Enrich with the season count from the info call; best-effort.
        lifecycleScope.launch {
            try {
                val info = client.seriesInfo(source, series.id)
                if (info.seasons.isNotEmpty()) {
                    // Reads the meta text set by the first bind, so it must run after hero.bind.
                    val existing = binding.heroInclude.heroMeta.text.toString()
                    val seasonText = resources.getQuantityString(R.plurals.seasons_count, info.seasons.size, info.seasons.size)
                    // The season count is placed in front of the existing text, and the filter
                    // drops a blank existing text so no stray separator is left.
                    binding.heroInclude.heroMeta.text = listOf(seasonText, existing).filter { it.isNotBlank() }.joinToString(" · ")
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * EXTRA_KIND carries the section kind read in onCreate and onNewIntent; the concurrency limit
     * sets the permits for each rail fetch gate.
     */
    companion object {
        const val EXTRA_KIND = "extra_kind"
        /** Maximum number of concurrent category fetches. */
        private const val RAIL_FETCH_CONCURRENCY = 4
    }
}
