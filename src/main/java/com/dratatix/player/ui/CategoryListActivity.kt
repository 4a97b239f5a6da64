/*
 * Shows the categories for one content kind (live, movies or series) taken from the intent extra,
 * and opens ItemListActivity for the tapped category. onCreate reads the kind, sets the title and
 * calls load. If Catalog has no source, load stops with a message. Otherwise it fetches the
 * categories in lifecycleScope, hides parentally blocked names unless unlocked, puts an All entry
 * first and binds the adapter. Taps on movie and series categories pass through the premium gate
 * each time, and any exception while loading ends in the load-failed message.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.data.XtreamCategory
import com.dratatix.player.databinding.ActivityBrowseBinding
import kotlinx.coroutines.launch

/** Lists categories for live / movies / series, then routes into [ItemListActivity]. */
class CategoryListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBrowseBinding
    /**
     * Defaults to live; onCreate overwrites it from the intent before load runs, and both load and
     * the click handler branch on it.
     */
    private var kind: String = KIND_LIVE

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra gives live, and an unknown string also behaves as live because every
        // when here falls through to the live branch.
        kind = intent.getStringExtra(EXTRA_KIND) ?: KIND_LIVE
        // The premium badge is added only for movies and series when LicenseManager reports no
        // premium; live titles never get it.
        binding.screenTitle.text = getString(titleRes(kind)) +
            if ((kind == KIND_VOD || kind == KIND_SERIES) && !LicenseManager.isPremium(this))
                " · ${getString(R.string.premium_vod_badge)}" else ""
        binding.listRecycler.layoutManager = LinearLayoutManager(this)

        load()
    }

    private fun load() {
        // Without a source nothing is fetched and the loading bar is never shown.
        if (!Catalog.hasSource(this)) {
            showMessage(R.string.error_no_source)
            return
        }
        binding.loadingBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val raw = when (kind) {
                    KIND_VOD -> Catalog.vodCategories(this@CategoryListActivity)
                    KIND_SERIES -> Catalog.seriesCategories(this@CategoryListActivity)
                    else -> Catalog.liveCategories(this@CategoryListActivity)
                }
                val blocked = ParentalStore.blockedCategoryNames(this@CategoryListActivity)
                // The category name is lowercased before the membership test, so "Adult" is hidden
                // only if the blocked set holds "adult". Filtering is skipped when the set is
                // empty or parental control is unlocked.
                val visible = if (blocked.isEmpty() || ParentalStore.isUnlocked(this@CategoryListActivity)) raw else
                    raw.filter { it.name.lowercase() !in blocked }
                // Prepend an "All" entry so everything is reachable too.
                val all = buildList {
                    // The All entry carries an empty id, which is passed on to ItemListActivity
                    // like any other category id.
                    add(XtreamCategory("", getString(R.string.all_categories)))
                    addAll(visible)
                }
                binding.loadingBar.visibility = View.GONE
                binding.listRecycler.adapter = CategoryAdapter(all) { cat ->
                    val vodLocked = (kind == KIND_VOD || kind == KIND_SERIES) &&
                        !PremiumGate.requirePremium(this@CategoryListActivity)
                    if (!vodLocked) {
                        startActivity(
                            ItemListActivity.intent(this@CategoryListActivity, kind, cat.id, cat.name)
                        )
                    }
                }
                // Posted so it runs after layout. Before layout, position 0 has no view holder,
                // the lookup yields null and focus stays unchanged.
                binding.listRecycler.post { focusFirst() }
            } catch (e: Exception) {
                // Any exception from the fetch or the parental lookups lands here, so the bar is
                // hidden and no adapter is set.
                binding.loadingBar.visibility = View.GONE
                showMessage(R.string.error_load_failed)
            }
        }
    }

    private fun focusFirst() {
        binding.listRecycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
    }

    private fun showMessage(messageRes: Int) {
        // Hiding the bar here leaves the no-source path and the failure path in the same state.
        binding.loadingBar.visibility = View.GONE
        binding.messageText.text = getString(messageRes)
        binding.messageText.visibility = View.VISIBLE
    }

    companion object {
        const val EXTRA_KIND = "browse_kind"
        const val KIND_LIVE = "live"
        const val KIND_VOD = "vod"
        const val KIND_SERIES = "series"

        fun intent(context: Context, kind: String): Intent =
            Intent(context, CategoryListActivity::class.java).apply {
                putExtra(EXTRA_KIND, kind)
            }

        /**
         * Unknown kinds fall back to the live title, matching the fallback in load.
         */
        fun titleRes(kind: String) = when (kind) {
            KIND_VOD -> R.string.nav_movies
            KIND_SERIES -> R.string.nav_series
            else -> R.string.nav_live
        }
    }
}
