package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dratatix.player.R
import com.dratatix.player.data.AdultContent
import com.dratatix.player.data.BrowsePrefs
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.CategoryRailFocus
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.data.Ratings
import com.dratatix.player.data.SectionVisibility
import com.dratatix.player.data.SeriesItem
import com.dratatix.player.data.VodItem
import com.dratatix.player.data.WatchProgress
import com.dratatix.player.data.XtreamCategory
import com.dratatix.player.data.sortMovies
import com.dratatix.player.data.sortSeries
import com.dratatix.player.databinding.ActivityBrowseBinding
import com.dratatix.player.databinding.ItemCategoryBinding
import com.dratatix.player.databinding.ItemRbPosterBinding

import java.text.Normalizer

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Movies/Series browse: category rail + poster grid. */
class BrowseActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBrowseBinding
    internal var kind: String = KIND_VOD
    private var categories: List<XtreamCategory> = emptyList()
    private var selectedCategoryId: String = ""
    private var loadJob: Job? = null
    private var gridAdapter: PosterGridAdapter? = null
    private var categoryAdapter: CategoryAdapter? = null

    // Raw provider categories for `kind`, captured once at first load; the
    // visible `categories` list is rebuilt from these so entering or leaving the
    // Recently Watched top category doesn't require another source fetch.
    private var rawCategories: List<XtreamCategory> = emptyList()

    // Full catalogue for `kind`; re-sorted in place by cycleSort.
    internal var fullMovies: List<VodItem> = emptyList()
    internal var fullSeries: List<SeriesItem> = emptyList()

    // Posters of the All Categories list; used to resolve recent titles and images.
    private var unfilteredCache: List<RbPoster> = emptyList()

    private var currentPosters: List<RbPoster> = emptyList()

    // Current in-category title search. Empty = no filter.
    private var searchQuery: String = ""

    // Focus-memory snapshot: which grid cell was last opened, so returning with
    // Back restores the cursor there. Guarded by category id (the selection may
    // have changed in between).
    private var lastOpenedGridPosition: Int = -1
    private var lastOpenedPosterId: Long = -1L
    private var lastOpenedCategoryId: String? = null

    // One-shot focus targets for the first grid render after entry.
    private var entryFirstFocusArmed: Boolean = false
    private var entryRestoreArmed: Boolean = false

    // Grid span + poster cell height (px), computed once the recycler is measured.
    private var gridSpanCount: Int = 0
    private var gridPosterHeightPx: Int = 0

    // True while the adult PIN dialog is open — see onCategorySelected.
    private var adultGateOpen: Boolean = false

    // Whether the synthetic "Recently Watched" top category is currently shown
    // (i.e. there's at least one recent entry for this column). Tracked so a
    // later rebuild (e.g. the user finishes watching something while here) can
    // add or drop the category without reloading categories from the source.
    private var recentsCategoryPresent: Boolean = false

    override fun attachBaseContext(newBase: Context) {
        // Resources use the app-chosen language context instead of the system locale.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        kind = if (intent.getStringExtra(EXTRA_KIND) == KIND_SERIES) KIND_SERIES else KIND_VOD
        // The browse screen hides the shared screen title.
        binding.screenTitle.isVisible = false

        // Without premium the activity closes before any view is wired.
        if (!PremiumGate.requirePremium(this)) {
            finish()
            return
        }
        if (!Catalog.hasSource(this)) {
            showMessage(getString(R.string.error_no_source))
            // Without a source only the message is shown; no listeners or loads are set up.
            return
        }

        binding.browseSortButton.applyTvFocus()
        updateSortLabel()
        binding.browseSortButton.setOnClickListener { cycleSort() }

        applySectionBackVisibility(this, binding.browseBackButton)
        binding.browseBackButton.applyTvFocus()
        binding.browseBackButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        binding.browseSearchButton.applyTvFocus()
        binding.browseSearchButton.setOnClickListener { toggleSearch() }
        binding.browseSearchClose.setOnClickListener { toggleSearch() }
        binding.browseSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString().orEmpty()
                showPosters()
            }
        })

        // Phone: horizontal category strip; TV: vertical rail.
        binding.rbCategoryRecycler.layoutManager = if (isPhone())
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        else
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Row and cell sizes don't depend on the adapter's contents, which lets the recycler skip
        // re-measuring on data changes.
        binding.rbCategoryRecycler.setHasFixedSize(true)

        val grid = GridLayoutManager(this, if (isPhone()) 3 else 5)
        gridSpanCount = grid.spanCount
        binding.listRecycler.layoutManager = grid
        binding.listRecycler.setHasFixedSize(true)

        if (!isPhone()) {
            // Width is zero until the recycler has been laid out, so the span is computed in a
            // posted callback. A zero width leaves the initial 5-column grid untouched.
            binding.listRecycler.post {
                val wDp = binding.listRecycler.width / resources.displayMetrics.density
                if (wDp > 0f) {
                    // Span comes from the measured width in dp at roughly 118 dp per column,
                    // clamped to 3..7. For example, 600 dp gives 5 columns, and 960 dp gives 8,
                    // which is clamped to 7.
                    grid.spanCount = (wDp / 118f).toInt().coerceIn(3, 7)
                    gridSpanCount = grid.spanCount
                    // Recompute the 2:3 cell height now the span is final.
                    val cell = binding.listRecycler.width / grid.spanCount
                    // Each cell's frame is its column width minus 28 dp, and the height is 3/2 of
                    // that. For example, 1600 px over 7 columns gives 228 px cells; at density 2
                    // that is 228 − 56 = 172 px wide and 258 px tall.
                    val frameWidth = cell - (28 * resources.displayMetrics.density).toInt()
                    if (frameWidth > 0) {
                        gridPosterHeightPx = (frameWidth * 3) / 2
                        // Already-bound cells were sized with the old height, so they are rebound
                        // to pick up gridPosterHeightPx.
                        gridAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
        // Paginate: grow the rendered window as the user nears the end of the
        // loaded set, so a huge category scrolls seamlessly without binding every
        // cell up front. No-op when the adapter already shows everything.
        binding.listRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val adapter = gridAdapter ?: return
                if (!adapter.hasMore) return
                val lastVisible = grid.findLastVisibleItemPosition()
                // Grows once the last visible cell is within 12 of the rendered end, so the next
                // page is bound before the user reaches it.
                if (lastVisible >= adapter.itemCount - 12) adapter.grow()
            }
        })

        binding.rbCategorySearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                categoryAdapter?.filter(s?.toString().orEmpty())
            }
        })

        loadCategories()
    }

    override fun onResume() {
        super.onResume()
        // Watching something elsewhere may add or remove the Recently Watched category.
        refreshRecentsCategoryPresence()

        // Refresh favourite stars and progress bars that may have changed while away.
        gridAdapter?.notifyDataSetChanged()

        // Put focus back on the poster that was opened, if any.
        restoreGridFocusOnReturn()
    }

    private fun loadCategories() {
        binding.loadingBar.isVisible = true
        lifecycleScope.launch {
            val loaded = try {
                withContext(Dispatchers.IO) { loadCategoryList() }
            } catch (_: Exception) {
                binding.loadingBar.isVisible = false
                showMessage(getString(R.string.error_load_failed))
                return@launch
            }
            val hidden = SectionVisibility.hiddenNames(this@BrowseActivity, kind)
            val blockedCategories = ParentalStore.blockedCategoryNames(this@BrowseActivity)
            val parentalUnlocked = ParentalStore.isUnlocked(this@BrowseActivity)
            // Names are lowercased before lookup, so the hidden and blocked sets must hold
            // lowercase names to match.
            val visible = loaded.filterNot { category ->
                category.name.lowercase() in hidden ||
                    (!parentalUnlocked && category.name.lowercase() in blockedCategories)
            }
            // Hidden and parental-blocked categories are dropped here, once. Later rebuilds reuse
            // this filtered list.
            rawCategories = visible
            categories = buildCategoryList()
            categoryAdapter = CategoryAdapter(categories) { category -> onCategorySelected(category) }
            binding.rbCategoryRecycler.adapter = categoryAdapter

            // Restore the last viewed category if it's still listed, isn't an adult
            // category while the adult PIN is locked, and isn't a Recently Watched
            // category that no longer exists. Otherwise fall back to All Categories.
            val memory = browseMemory()
            // Memory keys are prefixed with kind, so movies and series remember separate
            // categories.
            val savedId = memory.getString(kind + "_category", null)
            val restored = savedId?.let { id -> categories.firstOrNull { it.id == id } }
            val target = when {
                restored == null -> null
                // All Categories (blank id) is never gated, even if its label matches an adult
                // name.
                restored.id.isNotBlank() && AdultContent.isAdultCategoryName(restored.name) &&
                    !ParentalStore.isAdultUnlocked(this@BrowseActivity) -> null
                // recentsCategoryPresent was set by buildCategoryList just above, so this reflects
                // the current watch history.
                restored.id == RECENT_CATEGORY_ID && !recentsCategoryPresent -> null
                else -> restored
            }
            if (target != null) {
                // Select the saved category and restore grid focus to the saved
                // poster once its posters are shown.
                entryRestoreArmed = true
                // Saved position and poster id are per kind and are restored only together with
                // the saved category.
                lastOpenedGridPosition = memory.getInt(kind + "_position", -1)
                lastOpenedPosterId = memory.getLong(kind + "_poster", -1L)
                lastOpenedCategoryId = savedId
                applyCategorySelection(target)
            } else {
                // Entry stays on the category rail.
                entryFirstFocusArmed = true
                // A blank id selects All Categories without saving memory or moving rail focus
                // itself; showPosters focuses the row.
                selectedCategoryId = ""
                loadCategory("")
            }
        }
    }

    private fun buildCategoryList(): List<XtreamCategory> {
        // The extra capacity covers the optional Recently Watched entry and the All Categories
        // entry.
        val withRecents = ArrayList<XtreamCategory>(rawCategories.size + 2)
        // Side effect: this also updates recentsCategoryPresent, which
        // refreshRecentsCategoryPresence compares against.
        recentsCategoryPresent = WatchProgress.recent(this, kind).isNotEmpty()
        if (recentsCategoryPresent) {
            withRecents.add(XtreamCategory(RECENT_CATEGORY_ID, getString(R.string.rb_c_recently_watched)))
        }
        // All Categories always has the empty id, which is also the initial selectedCategoryId.
        withRecents.add(XtreamCategory("", getString(R.string.all_categories)))
        withRecents.addAll(rawCategories)
        return withRecents
    }

    private fun refreshRecentsCategoryPresence() {
        categoryAdapter ?: return
        val hasRecentsNow = WatchProgress.recent(this, kind).isNotEmpty()
        // The rail is rebuilt only when Recently Watched appears or disappears; otherwise the
        // adapter and its filter stay as they are.
        if (hasRecentsNow == recentsCategoryPresent) return
        categories = buildCategoryList()
        val adapter = CategoryAdapter(categories) { c -> onCategorySelected(c) }
        categoryAdapter = adapter
        binding.rbCategoryRecycler.adapter = adapter
        // Keep the rail's search filter across the adapter swap.
        val filter = binding.rbCategorySearch.text?.toString().orEmpty()
        if (filter.isNotBlank()) adapter.filter(filter)
        // The currently selected category disappeared (Recently Watched only
        // exists while it's non-empty on this column) — fall back to All
        // Categories and load it, the same as a normal selection, so the grid
        // isn't left stale.
        if (!hasRecentsNow && selectedCategoryId == RECENT_CATEGORY_ID) {
            applyCategorySelection(XtreamCategory("", getString(R.string.all_categories)))
            return
        }
        adapter.notifyDataSetChanged()
    }

    private fun onCategorySelected(category: XtreamCategory) {
        // Re-selecting the current category is ignored only while a grid exists. An empty or
        // failed category can be reloaded by selecting it again.
        if (category.id == selectedCategoryId && gridAdapter != null) return
        // Adult categories need the adult PIN; adultGateOpen keeps a second
        // selection from opening another dialog while one is showing.
        if (category.id.isNotBlank() && AdultContent.isAdultCategoryName(category.name) &&
            !ParentalStore.isAdultUnlocked(this)
        ) {
            // A second selection while the PIN dialog is open is dropped instead of stacking
            // dialogs.
            if (adultGateOpen) return
            adultGateOpen = true
            ParentalGate.ensureAdultPlayback(
                this,
                if (kind == KIND_VOD) "vod" else "series",
                "browse",
                "category",
                {
                    adultGateOpen = false
                    categoryAdapter?.notifyDataSetChanged()
                },
                {
                    adultGateOpen = false
                    // Only this path selects the category. The other callback just clears the
                    // guard and redraws the rail, so the previous selection stays.
                    applyCategorySelection(category)
                },
            )
            return
        }
        applyCategorySelection(category)
    }

    private fun applyCategorySelection(category: XtreamCategory) {
        selectedCategoryId = category.id
        // Saved before loading, so a restart returns to this category even if the load fails.
        saveBrowseMemory()
        categoryAdapter?.notifyDataSetChanged()
        loadCategory(category.id)
        // Phone has no focus system to manage.
        if (isPhone()) return
        // TV: move focus to the rail row CategoryRailFocus picks after a selection.
        focusCategoryRow(CategoryRailFocus.afterCategorySelected(category.id))
    }

    /** Scroll the rail to the row for [categoryId] and focus it. */
    private fun focusCategoryRow(categoryId: String) {
        val index = categoryAdapter?.positionOf(categoryId) ?: return
        if (index < 0) return
        // Two posts are needed: the first lets pending layout settle before scrolling, and the
        // second waits for the scrolled rows to exist. One 60 ms retry covers a slower layout
        // pass.
        binding.rbCategoryRecycler.post {
            binding.rbCategoryRecycler.scrollToPosition(index)
            binding.rbCategoryRecycler.post {
                val holder = binding.rbCategoryRecycler.findViewHolderForAdapterPosition(index)
                if (holder != null) holder.itemView.requestFocus() else {
                    // Retry once if the holder isn't laid out yet.
                    binding.rbCategoryRecycler.postDelayed({
                        val delayedHolder = binding.rbCategoryRecycler.findViewHolderForAdapterPosition(index)
                        delayedHolder?.itemView?.requestFocus()
                    }, 60)
                }
            }
        }
    }

    // Moves rail focus to [target]; if that row isn't laid out yet, scrolls the
    // rail by one row height first.
    private fun moveRailFocus(current: Int, target: Int, fromView: View) {
        val rail = binding.rbCategoryRecycler
        // Returns as soon as the target row has a holder, whatever requestFocus reports.
        rail.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()?.let { return }
        val lm = rail.layoutManager as? LinearLayoutManager ?: return
        // One decorated row height is the scroll step, so the next row is brought on screen before
        // focusing it.
        val step = lm.getDecoratedMeasuredHeight(fromView)
        if (step <= 0) return
        rail.scrollBy(0, if (target > current) step else -step)
        rail.post {
            rail.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()?.let { return@post }
            rail.postDelayed({
                rail.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
            }, 60)
        }
    }

    /** Re-anchor grid focus on the last-opened poster when returning to the SAME
     *  category; otherwise focus the selected category row. Does nothing when no
     *  poster was opened. */
    private fun restoreGridFocusOnReturn() {
        val pos = lastOpenedGridPosition
        val posterId = lastOpenedPosterId
        val categoryId = lastOpenedCategoryId
        // Capture then clear so this acts on a single return.
        lastOpenedGridPosition = -1; lastOpenedPosterId = -1L; lastOpenedCategoryId = null
        if (isPhone()) return
        if (pos == -1) return // nothing was opened
        val adapter = gridAdapter ?: return
        // Focus is restored only in the category where the poster was opened; otherwise the
        // selected row gets focus.
        if (categoryId != selectedCategoryId) {
            // The selected category changed in between: focus its row instead.
            focusCategoryRow(selectedCategoryId)
            return
        }
        // Find the poster by ID first, so it works even when its position moved.
        val foundPos = adapter.positionOf(posterId)
        val target = if (foundPos >= 0) foundPos else {
            // Poster not found: use the old position if it's still in range.
            if (pos < adapter.itemCount) pos else {
                // Position out of range too; fall back to the category row.
                focusCategoryRow(selectedCategoryId)
                return
            }
        }

        binding.listRecycler.post {
            binding.listRecycler.scrollToPosition(target)
            binding.listRecycler.post {
                val holder = binding.listRecycler.findViewHolderForAdapterPosition(target)
                if (holder != null) holder.itemView.requestFocus() else {
                    // One short retry after the scroll if no holder exists yet.
                    binding.listRecycler.postDelayed({
                        val delayedHolder = binding.listRecycler.findViewHolderForAdapterPosition(target)
                        if (delayedHolder != null) delayedHolder.itemView.requestFocus()
                        else focusCategoryRow(selectedCategoryId)
                    }, 60)
                }
            }
        }
    }

    /** Apply the in-category title search (live): count line + empty state, then
     *  rebuild the grid adapter with the matching posters. */
    private fun showPosters() {
        // Query and titles go through the same normalize, so matching is case- and
        // accent-insensitive.
        val query = normalize(searchQuery.trim())
        val filtered = if (query.isBlank()) currentPosters
            else currentPosters.filter {
                // Match the title or the alternate names.
                normalize(it.title).contains(query) || normalize(it.aliases).contains(query)
            }
        if (binding.browseSearchRow.isVisible) {
            // The count is written only while the search row is visible, which is why opening the
            // search re-renders.
            binding.browseSearchCount.text = getString(R.string.browse_search_count, filtered.size)
        }
        if (filtered.isEmpty()) {
            gridAdapter = null
            binding.listRecycler.adapter = null
            // A search with no matches leaves the grid empty without the empty-category message;
            // only the count line reports zero.
            if (query.isBlank()) showMessage(getString(R.string.empty_category))
            return
        }
        binding.messageText.isVisible = false
        // Large sets start with one page and grow while scrolling.
        gridAdapter = PosterGridAdapter(filtered, filtered.size > PAGE_THRESHOLD).also { binding.listRecycler.adapter = it }
        binding.listRecycler.scrollToPosition(0)
        if (!isPhone()) {
            // These one-shot flags apply to the first render after entry only; later renders leave
            // focus alone.
            if (entryRestoreArmed) {
                entryRestoreArmed = false
                restoreGridFocusOnReturn()
            } else if (entryFirstFocusArmed) {
                entryFirstFocusArmed = false
                focusCategoryRow(selectedCategoryId)
            }
        }
    }

    /** Show/hide the in-category search. Opening focuses the field;
     *  closing clears the filter so the full category returns. */
    private fun toggleSearch() {
        val opening = !binding.browseSearchRow.isVisible
        if (opening) {
            binding.browseSearchRow.isVisible = true
            binding.browseSearchInput.requestFocus()
            showPosters()
        } else {
            binding.browseSearchRow.isVisible = false
            // Clearing the text fires afterTextChanged, which resets searchQuery and re-renders.
            // When the query is already blank there is nothing to undo.
            if (searchQuery.isNotBlank()) binding.browseSearchInput.setText("")
        }
    }

    private fun sortModes(): List<String> = listOf(
        "source", "name", "year", "rating",
    )

    private fun sortLabelRes(mode: String): Int = when (mode) {
        "name" -> R.string.sort_name
        "year" -> R.string.sort_year
        "rating" -> R.string.sort_rating
        else -> R.string.sort_source
    }

    private fun updateSortLabel() {
        val mode = BrowsePrefs.sortMode(this, kind)
        binding.browseSortButton.text = getString(R.string.browse_sort, getString(sortLabelRes(mode)))
    }

    /** Cycle source → name → year → rating, re-sort the cached full list for
     *  `kind`, and re-render the poster list. No refetch. The "Recently
     *  Watched" pseudo-category keeps its own order. */
    private fun cycleSort() {
        // Recently Watched keeps its watch order, so sorting does nothing there, not even changing
        // the stored mode.
        if (selectedCategoryId == RECENT_CATEGORY_ID) return
        val modes = sortModes()
        val current = BrowsePrefs.sortMode(this, kind)
        // mod wraps around, so "rating" (index 3) goes to index 0, "source". An unknown stored
        // mode gives indexOf −1, so the next mode is also "source".
        val mode = modes[(modes.indexOf(current) + 1).mod(modes.size)]
        BrowsePrefs.setSortMode(this, kind, mode)
        updateSortLabel()
        val sorted = if (kind == KIND_VOD) {
            fullMovies = sortMovies(fullMovies, mode)
            fullMovies.map { it.toPoster() }
        } else {
            fullSeries = sortSeries(fullSeries, mode)
            fullSeries.map { it.toPoster() }
        }
        // With empty catalogue lists, the grid keeps its current posters and only the label
        // changes.
        if (sorted.isNotEmpty()) {
            currentPosters = sorted
            showPosters()
        }
    }

    private fun VodItem.toPoster() = RbPoster(
        id, name, posterUrl,
        listOfNotNull(year?.toString()).joinToString(" · "), rating, aliases,
    )

    private fun SeriesItem.toPoster() = RbPoster(
        id, name, coverUrl,
        listOfNotNull(year?.toString(), genre.takeIf { it.isNotBlank() }).joinToString(" · "),
        rating, aliases,
    )

    /** Loads the movies or series category list from the catalog. */
    private suspend fun loadCategoryList(): List<XtreamCategory> =
        if (kind == KIND_VOD) Catalog.vodCategories(this) else Catalog.seriesCategories(this)

    /** Loads the posters for one category (and caches the full item list). */
    private suspend fun loadCategoryPosters(categoryId: String): List<RbPoster> {
        // Read before the recent check, which does not use it.
        val mode = BrowsePrefs.sortMode(this, kind)
        // The recent category bypasses the catalog.
        if (categoryId == RECENT_CATEGORY_ID) {
            return recentPosters()
        }
        // A blank id becomes null, so the catalog is asked without a category.
        val catId = categoryId.takeIf { it.isNotBlank() }
        return if (kind == KIND_VOD) {
            // The sorted full list replaces fullMovies on every load, so it follows the last
            // category loaded.
            fullMovies = sortMovies(Catalog.vodStreams(this, catId), mode)
            fullMovies.map { it.toPoster() }
        } else {
            fullSeries = sortSeries(Catalog.seriesList(this, catId), mode)
            fullSeries.map { it.toPoster() }
        }
    }

    private fun loadCategory(categoryId: String) {
        // Cancelling the previous load means a slower, earlier category never fills the grid after
        // a newer selection.
        loadJob?.cancel()
        binding.messageText.isVisible = false
        binding.loadingBar.isVisible = true
        loadJob = lifecycleScope.launch {
            val posters = try {
                withContext(Dispatchers.IO) { loadCategoryPosters(categoryId) }
            } catch (e: CancellationException) {
                // A newer selection cancelled this load; its own load owns the screen.
                throw e
            } catch (_: Exception) {
                binding.loadingBar.isVisible = false
                // As for an empty category: the previous grid goes, and selecting again reloads.
                gridAdapter = null
                binding.listRecycler.adapter = null
                showMessage(getString(R.string.error_load_failed))
                return@launch
            }
            binding.loadingBar.isVisible = false
            // Only All Categories (blank id) fills unfilteredCache. Recent titles, images and
            // series lookups depend on it having loaded at least once.
            if (categoryId.isBlank()) unfilteredCache = posters
            currentPosters = posters
            // Diagnostics: log the kind, the category id and the poster count.
            FsDiagnostics.append(this@BrowseActivity, FsLog.catalogSelectLine(kind, categoryId.ifBlank { null }, posters.size))
            if (posters.isEmpty()) {
                gridAdapter = null
                binding.listRecycler.adapter = null
                showMessage(getString(R.string.empty_category))
                return@launch
            }
            showPosters()
        }
    }

    private fun favType(): String = if (kind == KIND_VOD) "movie" else "series"

    /**
     * Phone versus TV is decided by orientation alone, so any portrait screen takes the phone
     * paths.
     */
    private fun isPhone(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private fun browseMemory() = getSharedPreferences("browse_memory", Context.MODE_PRIVATE)

    private fun saveBrowseMemory() {
        browseMemory().edit().apply {
            putString(kind + "_category", selectedCategoryId)
            // A poster position is saved only if it was opened in the selected category; otherwise
            // −1 clears it so no stale cell is restored.
            if (lastOpenedCategoryId == selectedCategoryId) {
                putLong(kind + "_poster", lastOpenedPosterId)
                putInt(kind + "_position", lastOpenedGridPosition)
            } else {
                putLong(kind + "_poster", -1L)
                putInt(kind + "_position", -1)
            }
        }.apply()
    }

    private fun showMessage(text: String) {
        binding.loadingBar.isVisible = false
        binding.messageText.text = text
        binding.messageText.isVisible = true
    }

    private inner class PosterGridAdapter(
        private val all: List<RbPoster>,
        paginate: Boolean,
    ) : RecyclerView.Adapter<PosterHolder>() {
        // Paginated sets start with PAGE_SIZE items and grow while scrolling;
        // otherwise every item is shown up front.
        private var shownCount = if (paginate) minOf(PAGE_SIZE, all.size) else all.size
        /**
         * True while part of the list isn't rendered yet; the scroll listener stops growing when
         * it is false.
         */
        val hasMore: Boolean get() = shownCount < all.size
        /** Position (within the currently rendered window) of the poster with
         *  [id], or -1 if it isn't rendered. */
        fun positionOf(id: Long): Int {
            val idx = all.indexOfFirst { it.id == id }
            // Posters beyond the rendered window count as not found even though they are in the
            // list. Callers then fall back to the saved position or the category row.
            return if (idx in 0 until shownCount) idx else -1
        }
        fun grow() {
            if (!hasMore) return
            val old = shownCount
            // Growth is capped at the list size. For example, 650 items go 200 → 400 → 600 → 650,
            // inserting only the new range.
            shownCount = minOf(shownCount + PAGE_SIZE, all.size)
            notifyItemRangeInserted(old, shownCount - old)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterHolder {
            val binding = ItemRbPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return PosterHolder(binding)
        }
        override fun onBindViewHolder(holder: PosterHolder, position: Int) {
            bindPoster(holder.binding, all[position], fixedWidth = false)
            // TV only: from the leftmost column, LEFT returns focus to the category rail.
            if (!isPhone()) {
                holder.binding.root.setOnKeyListener { _, keyCode, event ->
                    val lm = binding.listRecycler.layoutManager as? GridLayoutManager
                    val span = lm?.spanCount ?: 5
                    // The leftmost column is position % span == 0, using the span at key time.
                    // That matters because the TV span can change after the first layout, and 5 is
                    // used only if the layout manager is missing.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN && position % span == 0) {
                        focusCategoryRow(CategoryRailFocus.onGridLeftEdge(selectedCategoryId)); true
                    } else false
                }
            }
        }
        override fun getItemCount() = shownCount
    }

    private class PosterHolder(val binding: ItemRbPosterBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class CategoryAdapter(
        private val all: List<XtreamCategory>,
        private val onClick: (XtreamCategory) -> Unit,
    ) : RecyclerView.Adapter<CategoryAdapter.Holder>() {

        private var shown: List<XtreamCategory> = all

        /** Position of the category row with [id], or -1 if it isn't in the current list. */
        fun positionOf(id: String): Int = shown.indexOfFirst { it.id == id }

        fun filter(query: String) {
            val q = normalize(query.trim())
            shown = if (q.isBlank()) all else all.filter { normalize(it.name).contains(q) }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val binding = ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            val holder = Holder(binding)
            // Phone: chips in the horizontal strip size to their text.
            if (isPhone()) {
                val lp = holder.binding.root.layoutParams as ViewGroup.MarginLayoutParams
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                // These margins are raw pixels, not dp.
                lp.marginEnd = 8
                lp.bottomMargin = 0
                holder.binding.root.layoutParams = lp
            }
            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val category = shown[position]
            val tv = holder.binding.root
            tv.text = category.name
            val selected = category.id == selectedCategoryId
            tv.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_focusable_control)
            tv.setTextColor(
                ContextCompat.getColor(
                    this@BrowseActivity,
                    if (selected) R.color.innova_on_accent else R.color.innova_text_primary,
                )
            )
            // TV only: UP/DOWN move focus along the rail manually.
            if (!isPhone()) {
                tv.setOnKeyListener { v, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                        // The position is read when the key is pressed, not at bind time, so it
                        // stays correct after a filter or rebind. It is NO_POSITION while the row
                        // is being removed.
                        val pos = holder.bindingAdapterPosition
                        if (pos != RecyclerView.NO_POSITION) {
                            val forward = keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            val target = CategoryRailFocus.stepTarget(pos, itemCount, forward)
                            when {
                                // A target equal to pos means the step was blocked at an end of
                                // the rail.
                                target != pos -> {
                                    moveRailFocus(pos, target, v)
                                    true
                                }
                                // DOWN dead-ended at the last category — consume the
                                // key so focus stays on the rail.
                                forward -> true
                                else -> false
                            }
                        } else false
                    } else false
                }
            }
            // Clicks go through onCategorySelected, so the adult gate and same-category check
            // apply to the rail.
            tv.setOnClickListener { onClick(category) }
        }

        override fun getItemCount() = shown.size

        inner class Holder(val binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root)
    }

    /** Recently watched entries for `kind`, as posters. */
    internal fun recentPosters(): List<RbPoster> =
        WatchProgress.recent(this, kind).map { entry ->
            RbPoster(
                entry.id,
                resolveRecentTitle(entry),
                entry.imageUrl.ifBlank { resolveRecentImage(entry) },
                "",
                "",
            )
        }

    /** Prefer the current catalogue name over the one stored at watch time;
     *  falls back to the stored title when no match is found. */
    private fun resolveRecentTitle(entry: WatchProgress.RecentEntry): String {
        if (kind == KIND_VOD) {
            // Movie titles are looked up by id: the current category first, then All Categories,
            // then the stored title.
            return currentPosters.firstOrNull { it.id == entry.id }?.title
                ?: unfilteredCache.firstOrNull { it.id == entry.id }?.title
                ?: entry.title
        }
        // Series title is "Series — Episode"; rebuild it against today's name.
        val storedSeries = entry.title.substringBefore(" — ").trim()
        if (storedSeries.isBlank()) return entry.title
        val currentSeries = unfilteredCache.firstOrNull { it.title.equals(storedSeries, ignoreCase = true) }
            ?: unfilteredCache.firstOrNull { entry.title.startsWith(it.title + " — ", ignoreCase = true) }
            ?: currentPosters.firstOrNull { it.title.equals(storedSeries, ignoreCase = true) }
            ?: return entry.title
        // For example, stored "Show — S1E2" with current name "Show (US)" yields "Show (US) —
        // S1E2". A series-level entry has an empty suffix.
        val suffix = entry.title.removePrefix(storedSeries) // " — Episode" (or "" for a series-level entry)
        return currentSeries.title + suffix
    }

    private fun resolveRecentImage(entry: WatchProgress.RecentEntry): String {
        // Current posters first, unfiltered cache second.
        currentPosters.firstOrNull { it.id == entry.id }?.let { return it.imageUrl }
        unfilteredCache.firstOrNull { it.id == entry.id }?.let { return it.imageUrl }

        val seriesName = entry.title.substringBefore(" — ").trim()
        // Without a usable series name there is nothing to match by title, so no image is
        // returned.
        if (seriesName.isBlank()) return ""

        // Fall back to the series poster, matched by name.
        unfilteredCache.firstOrNull { it.title.equals(seriesName, ignoreCase = true) }?.let { return it.imageUrl }
        unfilteredCache.firstOrNull { entry.title.startsWith(it.title + " — ", ignoreCase = true) }?.let { return it.imageUrl }
        return ""
    }

    private fun openRecent(poster: RbPoster) {
        if (kind == KIND_VOD) {
            startActivity(MovieDetailActivity.intent(this, poster.id))
        } else {
            // Resolve the series from the "Series — Episode" title.
            val targetSeriesName = poster.title.substringBefore(" — ").trim()
            // Series recents are opened by name matching against unfilteredCache, not by the entry
            // id. If All Categories hasn't loaded, no match is found and the toast is shown.
            val match = unfilteredCache.firstOrNull { it.title.equals(targetSeriesName, ignoreCase = true) }
                ?: unfilteredCache.firstOrNull { poster.title.startsWith(it.title + " — ", ignoreCase = true) }

            if (match != null) {
                startActivity(SeriesDetailActivity.intent(this, match.id))
            } else {
                Toast.makeText(this, R.string.rb_c_recent_open_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openPoster(poster: RbPoster) {
        if (kind == KIND_VOD) {
            startActivity(MovieDetailActivity.intent(this, poster.id))
        } else {
            startActivity(SeriesDetailActivity.intent(this, poster.id))
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks (\p{Mn}), which are then
     * dropped. For example, "Pokémon" becomes "pokemon", so unaccented queries match accented
     * titles.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase()

    /** Binds a poster into a grid cell; [fixedWidth] cells get no favourite star. */
    private fun bindPoster(binding: ItemRbPosterBinding, poster: RbPoster, fixedWidth: Boolean) {
        binding.rbPosterTitle.text = poster.title
        binding.rbPosterMeta.text = poster.meta
        binding.rbPosterMeta.isVisible = poster.meta.isNotBlank()
        ImageLoader.loadInto(binding.rbPosterImage, poster.imageUrl)
        // 2:3 frame sized from the measured grid width.
        val art = binding.rbPosterImage.parent as? View
        // Layout params are reassigned only when the height differs, so unchanged cells aren't
        // asked to re-layout.
        if (art != null && gridPosterHeightPx > 0 && art.layoutParams.height != gridPosterHeightPx) {
            art.layoutParams = art.layoutParams.apply { height = gridPosterHeightPx }
        }
        // Ratings.display returns null when there's nothing to show — hide the badge then.
        val rating = Ratings.display(poster.ratingRaw)
        // The badge text is cleared as well as hidden, so a recycled cell never shows the previous
        // poster's rating.
        binding.rbPosterRating.text = if (rating != null) "★ $rating" else ""
        binding.rbPosterRating.isVisible = rating != null
        val progress = WatchProgress.progressFraction(this, kind, poster.id)
        binding.rbPosterProgress.isVisible = progress > 0f
        // The fraction is scaled to thousandths, e.g. 0.425 → 425.
        if (progress > 0f) binding.rbPosterProgress.progress = (progress * 1000).toInt()
        binding.root.applyTvFocus()

        // isRecent is captured at bind time. Cells are rebuilt on every category change, so it
        // matches the category the cell belongs to.
        val isRecent = selectedCategoryId == RECENT_CATEGORY_ID
        binding.root.setOnClickListener {
            val grid = binding.root.parent as? RecyclerView
            // The position is taken at click time because the holder's bind position can be stale
            // after growth or recycling.
            val position = grid?.getChildAdapterPosition(binding.root) ?: RecyclerView.NO_POSITION
            if (position != RecyclerView.NO_POSITION) {
                lastOpenedGridPosition = position
                lastOpenedPosterId = poster.id
                lastOpenedCategoryId = selectedCategoryId
                saveBrowseMemory()
            }
            if (isRecent) openRecent(poster) else openPoster(poster)
        }

        // No favourite star on fixed-width cells or in Recently Watched.
        if (!fixedWidth && !isRecent) {
            binding.rbPosterFav.isVisible = true
            refreshFavStar(binding, poster)
            binding.rbPosterFav.applyTvFocus()
            binding.rbPosterFav.setOnClickListener {
                // Favourites are keyed by type and id; title and image are stored for display
                // elsewhere.
                FavoritesStore.toggle(this, FavoriteEntry(favType(), poster.id, poster.title, poster.imageUrl))
                refreshFavStar(binding, poster)
            }
        } else {
            binding.rbPosterFav.isVisible = false
        }
    }

    private fun refreshFavStar(binding: ItemRbPosterBinding, poster: RbPoster) {
        val saved = FavoritesStore.isFavorite(this, favType(), poster.id)
        binding.rbPosterFav.setTextColor(
            ContextCompat.getColor(
                this,
                if (saved) R.color.innova_accent else R.color.innova_text_tertiary,
            )
        )
        binding.rbPosterFav.contentDescription =
            getString(if (saved) R.string.rb_c_favorite_remove else R.string.rb_c_favorite_add)
    }

    internal data class RbPoster(
        val id: Long,
        val title: String,
        val imageUrl: String,
        val meta: String,
        val ratingRaw: String,
        /** Alternate names, also matched by the in-category search. */
        val aliases: String = "",
    )

    companion object {
        const val EXTRA_KIND = "kind"
        const val KIND_VOD = "vod"
        const val KIND_SERIES = "series"
        // Poster grid page size, and the list size above which the grid paginates.
        private const val PAGE_SIZE = 200
        private const val PAGE_THRESHOLD = 600
        // Synthetic category for watch history — never returned by the source.
        private const val RECENT_CATEGORY_ID = "__recent__"

        fun intent(context: Context, kind: String): Intent =
            Intent(context, BrowseActivity::class.java)
                .putExtra(EXTRA_KIND, kind)
    }
}
