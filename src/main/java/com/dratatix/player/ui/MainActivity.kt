/*
 * Acts as the TV home screen. It settles the device mode first and, in phone mode, hands off to a
 * separate phone home screen; otherwise it builds a side rail and a row of section cards from the
 * shared sections list. Each resume rereads the active source, and only when its id differs from
 * the last one loaded does it launch a coroutine that fills the live, vod and series cards with
 * item counts. Rail entries and cards both go through openSection, which may pass through
 * ParentalGate.ensureSection before openSectionUnlocked starts the matching screen or shows an
 * empty-state text.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.databinding.ActivityMainBinding
import com.dratatix.player.databinding.ItemRailBinding
import com.dratatix.player.databinding.ItemSectionCardBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Used only for the vod and series counts of Xtream sources; live counts go through Catalog
     * instead.
     */
    val client = XtreamClient()
    /**
     * Id of the source whose counts were last requested. It is reset to null when no source
     * exists, so a source added later always triggers a load, even one with the same id as before.
     */
    private var loadedSourceKey: String? = null
    /**
     * The running count load, cancelled whenever the source changes or disappears.
     */
    private var countsJob: Job? = null
    /**
     * Maps a section kind ("live", "vod", "series") to the count TextView on its card.
     * buildSectionCards fills it, and setCount ignores kinds that have no entry.
     */
    private val countViews = HashMap<String, TextView>()

    /**
     * Sections with a null kind get no count and no catalog screen. nameRes also serves as the
     * identity check in openSection and openSectionUnlocked.
     */
    private data class Section(val nameRes: Int, val emptyRes: Int, val kind: String? = null, val countAction: String? = null)

    /**
     * The base context is wrapped before any resources are resolved, so every getString in this
     * activity goes through the returned context.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(createLanguageContext(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Θεμελιώδες: ο προτιμώμενος τρόπος (κινητό/TV) αποφασίζεται πριν από οτιδήποτε άλλο.
        applyDeviceMode(this)
        LicenseManager.registerDeviceAsync(this) // ασύγχρονη καταχώριση συσκευής

        // Σε κινητό → οθόνη έναρξης κινητού (αυτή κλείνει)· σε TV η αρχική οθόνη συνεχίζει εδώ.
        if (DeviceModeStore.get(this) == DeviceMode.PHONE) {
            startActivity(Intent(this, PhoneHomeActivity::class.java))
            finish()
            // Returning here skips the layout setup. Because finish() is called inside onCreate,
            // Android goes straight to onDestroy, so onResume, which reads binding, does not run.
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        buildRail()
        // This must run before the first onResume, because it registers the count views that
        // refreshSourceState updates.
        buildSectionCards()
        binding.addSourceButton.applyTvFocus()
        binding.addSourceButton.setOnClickListener { openAddSource() }
        // Η υπενθύμιση ανοίγει την οθόνη Premium.
        binding.premiumHint.setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }
        binding.addSourceButton.requestFocus()
        // The first lambda closes this activity; the second does nothing.
        ParentalGate.ensureAppStart(this, { finish() }, {})
    }

    override fun onResume() {
        super.onResume()
        // The source is rechecked on every resume, so a source added or changed in another screen
        // is picked up on return.
        refreshSourceState()
    }

    private fun refreshSourceState() {
        val source = Catalog.activeSource(this)
        // With no source, the empty card is shown, any running load is cancelled and every
        // registered count falls back to the zero text.
        if (source == null) {
            binding.emptyStateCard.visibility = View.VISIBLE
            loadedSourceKey = null
            countsJob?.cancel()
            countViews.values.forEach { it.text = getString(R.string.home_items_zero) }
            return
        }
        binding.emptyStateCard.visibility = View.GONE
        val key = source.id
        // Counts reload only when the active source id changes. The key is set before the load
        // starts, so an onResume during loading does not start a second load; a load still running
        // for an earlier source is cancelled, so its counts never land on this source's cards.
        if (key == loadedSourceKey) return
        loadedSourceKey = key
        countsJob?.cancel()
        countsJob = lifecycleScope.launch {
            // Live is awaited before the vod and series requests are created, so those two start
            // only after the live count is shown. runCatching turns any failure into null, which
            // setCount shows as the zero text.
            val liveJob = async { runCatching { Catalog.count(this@MainActivity, "live") }.getOrNull() }
            setCount("live", liveJob.await())
            if (source is PlayerSource.Xtream) {
                val xtreamSource = source.toXtreamSource()
                // Vod and series run concurrently, but the series count is displayed only after
                // the vod count.
                val vodJob = async {
                    runCatching { client.count(xtreamSource, "get_vod_streams") }.getOrNull()
                }
                val seriesJob = async {
                    runCatching { client.count(xtreamSource, "get_series") }.getOrNull()
                }
                setCount("vod", vodJob.await())
                setCount("series", seriesJob.await())
            } else {
                // Passing 0 rather than null formats home_items_count with 0 instead of using
                // home_items_zero.
                setCount("vod", 0)
                setCount("series", 0)
            }
        }
    }

    /**
     * For example, count 120 fills home_items_count with 120, while null shows home_items_zero.
     */
    private fun setCount(kind: String, count: Int?) {
        val view = countViews[kind] ?: return
        view.text = if (count != null) getString(R.string.home_items_count, count)
        else getString(R.string.home_items_zero)
    }

    private fun buildRail() {
        val inflater = LayoutInflater.from(this)
        // Each entry holds a label, an empty-text resource and a click action. The loop below
        // never reads the second value, so 0 works as a placeholder there.
        val items = mutableListOf<Triple<Int, Int, () -> Unit>>()
        // The home entry hides any empty-state text left by an earlier section click.
        items += Triple(R.string.nav_home, R.string.empty_live) { showEmptyText(null) }
        sections.forEach { section ->
            items += Triple(section.nameRes, section.emptyRes) { openSection(section) }
        }
        items += Triple(R.string.nav_search, R.string.empty_favorites) {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        items += Triple(R.string.nav_add_source, 0) { openAddSource() }
        items += Triple(R.string.nav_settings, 0) { openSettings() }
        // The rail gets 12 entries in this order: home, the eight sections, search, add source and
        // settings.
        items.forEach { (labelRes, _, action) ->
            ItemRailBinding.inflate(inflater, binding.railContainer, false).apply {
                root.text = getString(labelRes)
                root.applyTvFocus()
                root.setOnClickListener { action() }
                binding.railContainer.addView(root)
            }
        }
    }

    private fun buildSectionCards() {
        val inflater = LayoutInflater.from(this)
        sections.forEach { section ->
            ItemSectionCardBinding.inflate(inflater, binding.sectionsRow, false).apply {
                sectionName.text = getString(section.nameRes)
                sectionCount.text = getString(R.string.home_items_zero)
                // Only the three sections with a kind register a count view. A repeated kind would
                // overwrite the earlier card's entry.
                section.kind?.let { countViews[it] = sectionCount }
                root.applyTvFocus()
                root.setOnClickListener { openSection(section) }
                binding.sectionsRow.addView(root)
            }
        }
    }

    private fun openSection(section: Section) {
        // Ενότητα γονικού ελέγχου για την επιλογή (null = χωρίς έλεγχο).
        val parentalSection = when (section.kind) {
            "live" -> "live"
            "vod" -> "movies"
            "series" -> "series"
            else -> when (section.nameRes) {
                R.string.nav_radio -> "radio"
                R.string.nav_cameras -> "cameras"
                else -> null
            }
        }
        if (parentalSection != null) {
            ParentalGate.ensureSection(this, parentalSection) { openSectionUnlocked(section) }
        } else {
            openSectionUnlocked(section)
        }
    }

    private fun openSectionUnlocked(section: Section) {
        // Library, multiview and favorites have no kind, so they are handled before the kind and
        // source check and open even without a source.
        when (section.nameRes) {
            R.string.nav_favorites -> return startActivity(Intent(this, FavoritesActivity::class.java))
            R.string.nav_library -> return startActivity(Intent(this, LibraryActivity::class.java))
            R.string.nav_multiview -> return startActivity(Intent(this, MultiviewActivity::class.java))
        }
        val kind = section.kind
        // Radio and cameras have no kind, so they always show their empty text. Sections with a
        // kind show it only while no source exists.
        if (kind == null || !Catalog.hasSource(this)) {
            showEmptyText(section.emptyRes)
            return
        }
        if (kind == "live") {
            startActivity(Intent(this, TvGuideActivity::class.java))
        } else {
            // Vod and series open CategoryListActivity with their kind.
            startActivity(CategoryListActivity.intent(this, kind))
        }
    }

    private fun showEmptyText(emptyRes: Int?) {
        // null comes only from the rail's home entry.
        if (emptyRes == null) {
            binding.sectionEmptyText.visibility = View.GONE
        } else {
            binding.sectionEmptyText.text = getString(emptyRes)
            binding.sectionEmptyText.visibility = View.VISIBLE
        }
    }

    private fun openAddSource() = startActivity(Intent(this, AddSourceActivity::class.java))
    private fun openSettings() = startActivity(Intent(this, SettingsActivity::class.java))

    /**
     * Property initializers run during construction, before onCreate, so the list is ready for
     * buildRail and buildSectionCards even though it is declared last. Its order sets the order of
     * both the rail and the cards.
     */
    private val sections = listOf(
        Section(R.string.nav_live, R.string.empty_live, kind = "live", countAction = "get_live_streams"),
        Section(R.string.nav_movies, R.string.empty_movies, kind = "vod", countAction = "get_vod_streams"),
        Section(R.string.nav_series, R.string.empty_series, kind = "series", countAction = "get_series"),
        Section(R.string.nav_radio, R.string.empty_radio),
        Section(R.string.nav_cameras, R.string.empty_cameras),
        Section(R.string.nav_favorites, R.string.empty_favorites),
        Section(R.string.nav_library, R.string.empty_favorites),
        Section(R.string.nav_multiview, R.string.empty_favorites)
    )
}
