/*
 * Shows the items of one category for live channels, movies or series, loading them once through
 * Catalog and redrawing them whenever the view or sort choice changes. onCreate reads the kind and
 * category from the launching intent, sends movie and series browsing through PremiumGate, and
 * starts load only when a source exists. load fills one of three lists, sets loaded, logs the item
 * count and calls render. render rebuilds the layout manager and adapter from the per-kind view
 * and sort preferences, and toggleView and the sort dialog save a preference, refresh the button
 * labels and call render again.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.dratatix.player.R
import com.dratatix.player.data.BrowsePrefs
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.GroupsStore
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.Ratings
import com.dratatix.player.data.SeriesItem
import com.dratatix.player.data.VodItem
import com.dratatix.player.data.sortChannels
import com.dratatix.player.data.sortMovies
import com.dratatix.player.data.sortSeries
import com.dratatix.player.databinding.ActivityBrowseBinding
import kotlinx.coroutines.launch

/** List/grid/sort browse for Live, VOD, and Series within one category. */
class ItemListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBrowseBinding
    /**
     * load and render treat any value other than "vod" or "series" as live channels.
     */
    private var kind: String = "live"
    private var categoryId: String = ""
    /**
     * Stays false until load succeeds, and render returns at once while it is false, so changing
     * view or sort before data arrives only saves the preference and updates the labels.
     */
    private var loaded = false

    /**
     * Only the list matching kind is filled; the other two stay empty.
     */
    private var channels: List<LiveChannel> = emptyList()
    private var movies: List<VodItem> = emptyList()
    private var series: List<SeriesItem> = emptyList()

    /**
     * The base context is replaced by the one createLanguageContext returns before super receives
     * it, so resources this activity loads come from that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        kind = intent.getStringExtra(EXTRA_KIND) ?: "live"
        // If requirePremium returns false, the activity finishes before any listener is set or any
        // loading starts.
        if ((kind == "vod" || kind == "series") &&
            !PremiumGate.requirePremium(this)
        ) {
            finish()
            return
        }
        // A missing id becomes an empty string, which load passes to Catalog as null and logs as
        // "all".
        categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty()
        // A missing or blank name falls back to the title resource for the kind.
        val title = intent.getStringExtra(EXTRA_CATEGORY_NAME)?.takeIf { it.isNotBlank() }
            ?: getString(CategoryListActivity.titleRes(kind))
        binding.screenTitle.text = title

        binding.browseViewButton.applyTvFocus()
        binding.browseSortButton.applyTvFocus()
        binding.browseViewButton.setOnClickListener { toggleView() }
        binding.browseSortButton.setOnClickListener { showSortDialog() }
        // Called before data arrives so the buttons already show the stored choices.
        updateToolbarLabels()

        // Without a source the message is shown, load never runs and loaded stays false.
        if (!Catalog.hasSource(this)) {
            showMessage(R.string.error_no_source)
            return
        }
        load()
    }

    private fun load() {
        binding.loadingBar.visibility = View.VISIBLE
        // Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val catId = categoryId.takeIf { it.isNotBlank() }
                when (kind) {
                    "vod" -> movies = Catalog.vodStreams(this@ItemListActivity, catId)
                    "series" -> series = Catalog.seriesList(this@ItemListActivity, catId)
                    else -> {
                        // With no active source the id is empty; the raw channels pass through
                        // GroupsStore.visible before being kept.
                        val sourceId = Catalog.activeSource(this@ItemListActivity)?.id.orEmpty()
                        val raw = Catalog.liveStreams(this@ItemListActivity, catId)
                        channels = GroupsStore.visible(this@ItemListActivity, sourceId, raw)
                    }
                }
                // Reached only after the fetch returns; an exception in any Catalog call jumps to
                // the catch and leaves loaded false.
                binding.loadingBar.visibility = View.GONE
                loaded = true
                val catLabel = categoryId.takeIf { it.isNotBlank() } ?: "all"
                val count = when (kind) {
                    "vod" -> movies.size
                    "series" -> series.size
                    else -> channels.size
                }
                // For example, kind "vod", category "12" and 30 movies log the tag "grid:vod:12"
                // with count 30.
                FsDiagnostics.append(
                    this@ItemListActivity,
                    FsLog.railPaintLine("grid:$kind:$catLabel", count),
                )
                render()
                // Posted so it runs after the RecyclerView lays out; before layout there is no
                // view holder at position 0.
                binding.listRecycler.post { focusFirst() }
            } catch (e: Exception) {
                binding.loadingBar.visibility = View.GONE
                showMessage(R.string.error_load_failed)
            }
        }
    }

    private fun render() {
        if (!loaded) return
        // Read on every render, so a stored "default" becomes a concrete mode here.
        val mode = effectiveViewMode()
        val sortMode = BrowsePrefs.sortMode(this, kind)
        when (kind) {
            "vod" -> {
                // Checked before sorting; the message is shown and no adapter is set.
                if (movies.isEmpty()) {
                    showEmptyForKind()
                    return
                }
                val sorted = sortMovies(movies, sortMode)
                val entries = sorted.map { it.toEntry() }
                // List mode uses PosterRowAdapter and grid mode uses PosterAdapter with gridSpans
                // columns; both receive the same sorted entries.
                if (mode == "list") {
                    binding.listRecycler.layoutManager = LinearLayoutManager(this)
                    binding.listRecycler.adapter = PosterRowAdapter(entries) { e ->
                        startActivity(MovieDetailActivity.intent(this, e.id))
                    }
                } else {
                    binding.listRecycler.layoutManager = GridLayoutManager(this, gridSpans())
                    binding.listRecycler.adapter = PosterAdapter(entries) { e ->
                        startActivity(MovieDetailActivity.intent(this, e.id))
                    }
                }
            }
            "series" -> {
                if (series.isEmpty()) {
                    showEmptyForKind()
                    return
                }
                val sorted = sortSeries(series, sortMode)
                val entries = sorted.map { it.toEntry() }
                if (mode == "list") {
                    binding.listRecycler.layoutManager = LinearLayoutManager(this)
                    binding.listRecycler.adapter = PosterRowAdapter(entries) { e ->
                        startActivity(SeriesDetailActivity.intent(this, e.id))
                    }
                } else {
                    binding.listRecycler.layoutManager = GridLayoutManager(this, gridSpans())
                    binding.listRecycler.adapter = PosterAdapter(entries) { e ->
                        startActivity(SeriesDetailActivity.intent(this, e.id))
                    }
                }
            }
            else -> {
                if (channels.isEmpty()) {
                    showEmptyForKind()
                    return
                }
                val sorted = sortChannels(channels, sortMode)
                // Any mode other than "grid" gives a linear list; the same ChannelAdapter is used
                // for both layouts.
                if (mode == "grid") {
                    binding.listRecycler.layoutManager = GridLayoutManager(this, gridSpans())
                } else {
                    binding.listRecycler.layoutManager = LinearLayoutManager(this)
                }
                binding.listRecycler.adapter = ChannelAdapter(sorted) { ch ->
                    PlayerActivity.start(this, Catalog.liveUrl(this, ch), ch.name, ch)
                }
            }
        }
    }

    private fun showEmptyForKind() {
        val empty = when {
            // An M3u source with a movie or series kind gets its own empty text; every other case
            // uses the generic one.
            Catalog.activeSource(this) is PlayerSource.M3u &&
                kind != "live" -> R.string.empty_m3u_vod
            else -> R.string.empty_category
        }
        showMessage(empty)
    }

    private fun effectiveViewMode(): String {
        val stored = BrowsePrefs.viewMode(this, kind)
        // With "default" stored, live shows as a list and movies and series as a grid.
        if (stored != "default") return stored
        return if (kind == "live") "list" else "grid"
    }

    private fun toggleView() {
        // Flips the effective mode, so the first toggle on live with "default" stored saves
        // "grid".
        val next = if (effectiveViewMode() == "list") {
            "grid"
        } else {
            "list"
        }
        BrowsePrefs.setViewMode(this, kind, next)
        updateToolbarLabels()
        render()
    }

    /**
     * Only live offers "number"; movies and series offer "year" and "rating" instead.
     */
    private fun sortOptions(): List<Pair<String, Int>> = when (kind) {
        "live" -> listOf(
            "source" to R.string.sort_source,
            "number" to R.string.sort_number,
            "name" to R.string.sort_name,
        )
        else -> listOf(
            "source" to R.string.sort_source,
            "name" to R.string.sort_name,
            "year" to R.string.sort_year,
            "rating" to R.string.sort_rating,
        )
    }

    private fun showSortDialog() {
        val options = sortOptions()
        val labels = options.map { getString(it.second) }.toTypedArray()
        // A stored mode not among the options gives -1, which is raised to 0 so the first option,
        // "source", is checked.
        val current = options.indexOfFirst { it.first == BrowsePrefs.sortMode(this, kind) }
            .coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.guide_sort_label)
            .setSingleChoiceItems(labels, current) { dialog, which ->
                BrowsePrefs.setSortMode(this, kind, options[which].first)
                dialog.dismiss()
                updateToolbarLabels()
                render()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun updateToolbarLabels() {
        val viewLabel = if (effectiveViewMode() == "list") {
            R.string.browse_view_list
        } else {
            R.string.browse_view_grid
        }
        binding.browseViewButton.text = getString(
            R.string.browse_view,
            getString(viewLabel),
        )
        // A stored sort not in the options is labelled as "source".
        val sortRes = sortOptions().firstOrNull { it.first == BrowsePrefs.sortMode(this, kind) }
            ?.second ?: R.string.sort_source
        binding.browseSortButton.text = getString(
            R.string.browse_sort,
            getString(sortRes),
        )
    }

    /**
     * The subtitle joins the parts that exist: year 2010 and a displayed rating "7.5" give "2010 ·
     * ★ 7.5", and neither gives an empty string.
     */
    private fun VodItem.toEntry() = PosterEntry(
        id,
        name,
        listOfNotNull(
            year?.toString(),
            Ratings.display(rating)?.let { "★ $it" },
        ).joinToString(" · "),
        posterUrl,
    )

    /**
     * A blank genre is left out, so year 2015 alone gives "2015".
     */
    private fun SeriesItem.toEntry() = PosterEntry(
        id,
        name,
        listOfNotNull(
            year?.toString(),
            genre.takeIf { it.isNotBlank() },
        ).joinToString(" · "),
        coverUrl,
    )

    /**
     * Four columns in landscape, two in portrait, read at each render.
     */
    private fun gridSpans(): Int =
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 2

    private fun focusFirst() {
        binding.listRecycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
    }

    /**
     * Hides the loading bar as well; the list itself is not hidden.
     */
    private fun showMessage(messageRes: Int) {
        binding.loadingBar.visibility = View.GONE
        binding.messageText.text = getString(messageRes)
        binding.messageText.visibility = View.VISIBLE
    }

    /**
     * The extra keys are private, so callers build the launch intent through intent().
     */
    companion object {
        private const val EXTRA_KIND = "browse_kind"
        private const val EXTRA_CATEGORY_ID = "category_id"
        private const val EXTRA_CATEGORY_NAME = "category_name"

        /**
         * kind is expected as "live", "vod" or "series"; categoryId may be empty to mean no
         * category filter.
         */
        fun intent(context: Context, kind: String, categoryId: String, categoryName: String) =
            Intent(context, ItemListActivity::class.java)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_CATEGORY_ID, categoryId)
                .putExtra(EXTRA_CATEGORY_NAME, categoryName)
    }
}
