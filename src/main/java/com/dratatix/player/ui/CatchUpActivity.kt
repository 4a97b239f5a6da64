/*
 * Lets the user browse archived programmes in three steps, from category to channel to programme,
 * and play one of them. loadStep1 fetches the categories and each category's streams in the
 * background. It stores the streams in channelsByCategory, and openCategory later reads them from
 * there without fetching again. openChannel fetches the channel's archive, and playProgram turns a
 * chosen programme into a timeshift URL. The fields step, currentCategory and currentChannel drive
 * the header text and BACK navigation. Every step swaps the adapter of one RecyclerView for a
 * fresh list of Row variants.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.SectionVisibility
import com.dratatix.player.data.XtreamCategory
import com.dratatix.player.databinding.ActivityCatchupBinding
import com.dratatix.player.databinding.ItemRailBinding
import com.dratatix.player.databinding.ItemRbCatchupRowBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Catch-up browser. Three steps, each a single focusable RecyclerView:
 *
 *  1. categories  — live categories, each counting its archive-enabled channels
 *  2. channels    — the archive-enabled channels of the chosen category
 *  3. programs    — that channel's archived programs, grouped by day
 *
 * A chosen program is played through [PlayerActivity] using the URL from
 * [Catalog.timeshiftUrl]; a blank URL shows a message instead.
 */
class CatchUpActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything else runs, and every other method reads it, so no
     * helper may be called before setContentView.
     */
    private lateinit var binding: ActivityCatchupBinding

    /** Step state, so BACK can walk back one step before finishing. */
    private var step: Int = 1
    /**
     * Set only in loadStep1 after hidden categories are removed; the counting pass iterates this
     * filtered list.
     */
    private var categories: List<XtreamCategory> = emptyList()
    /**
     * Set by openCategory. From step 3, goBackStep rebuilds step 2 from it, but a pre-selected
     * channel reaches step 3 without setting it, so BACK then returns to step 1.
     */
    private var currentCategory: XtreamCategory? = null
    /**
     * Set by openChannel and read by playProgram, which does nothing while it is null.
     */
    private var currentChannel: LiveChannel? = null

    /** Channels keyed by category id, kept so categories need not be re-fetched. */
    private val channelsByCategory = ConcurrentHashMap<String, List<LiveChannel>>()

    /**
     * Wraps the base context with createLanguageContext before the activity uses it, so its
     * resources are looked up through that returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityCatchupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The layout manager is set once here; each step afterwards only replaces the adapter.
        binding.rbCatchupRecycler.layoutManager = LinearLayoutManager(this)
        binding.rbCatchupRecycler.setHasFixedSize(true)
        binding.rbCatchupBack.applyTvFocus()
        binding.rbCatchupBack.setOnClickListener { goBackStep() }

        // Without a source no loading starts and the step header is hidden. step stays 1, so both
        // BACK and the on-screen back button simply leave.
        if (!Catalog.hasSource(this)) {
            showMessage(getString(R.string.error_no_source))
            binding.rbCatchupStep.visibility = View.GONE
            return
        }
        // Optional channel pre-select via EXTRA_CHANNEL_ID. Missing extra → 0 →
        // the normal 3-step path.
        val preselectChannelId = intent.getLongExtra(EXTRA_CHANNEL_ID, 0L)
        loadStep1(preselectChannelId)
    }

    /**
     * Called from onCreate with a possible pre-selected id, and from goBackStep with the default
     * 0, so walking back never pre-selects. Each call fetches the categories again, while streams
     * already in the cache are reused.
     */
    private fun loadStep1(preselectChannelId: Long = 0L) {
        step = 1
        updateStepHeader()
        showLoading()
        lifecycleScope.launch {
            try {
                val allCategories = withContext(Dispatchers.IO) {
                    Catalog.liveCategories(this@CatchUpActivity)
                }
                // User-hidden live categories drop out of the catch-up browser too.
                val hidden = SectionVisibility.hiddenNames(this@CatchUpActivity, "live")
                // Only the category name is lowercased, so a hidden entry matches only if it is
                // stored in lowercase.
                categories = allCategories.filterNot { it.name.lowercase() in hidden }
                // Fetch each category's streams, at most six at a time, to count
                // its archive-enabled channels.
                val gate = Semaphore(6)
                // awaitAll returns results in the order of the categories list, so the rows keep
                // the source order. With ten categories, at most six fetches run at once. A cached
                // category still takes a permit but returns immediately, and the cache is written
                // from several IO threads. If any single fetch throws, the whole step goes to the
                // load-failed branch.
                val counts = withContext(Dispatchers.IO) {
                    categories.map { category ->
                        async {
                            gate.withPermit {
                                val streams = channelsByCategory[category.id]
                                    ?: Catalog.liveStreams(this@CatchUpActivity, category.id)
                                        .also { channelsByCategory[category.id] = it }
                                category to streams.count { it.hasArchive }
                            }
                        }
                    }.awaitAll()
                }
                binding.rbCatchupLoading.visibility = View.GONE
                // This also holds when every category was hidden or the source has none, because
                // an empty list sums to 0.
                if (counts.sumOf { it.second } == 0) {
                    // A source with zero archive-enabled channels.
                    binding.rbCatchupRecycler.adapter = null
                    showMessage(getString(R.string.rb_c_catchup_no_archive_source))
                    return@launch
                }
                // Pre-selected channel: jump straight to its programme step.
                if (preselectChannelId > 0L) {
                    // Runs only after the counting pass, so the cache search in findChannel can
                    // hit any channel of a visible category.
                    val channel = findChannel(preselectChannelId)
                    when {
                        // The == true comparison makes a null channel fall to the later branches.
                        channel?.hasArchive == true -> {
                            openChannel(channel)
                            return@launch
                        }
                        // The toast is shown and the category list is still built below, so the
                        // user stays on step 1.
                        channel != null -> {
                            // Archive flag off: explain instead of silently dropping.
                            Toast.makeText(
                                this@CatchUpActivity,
                                R.string.archive_none_channel, Toast.LENGTH_LONG
                            ).show()
                        }
                        // channel == null → not found — fall through to the
                        // normal category list.
                    }
                }
                // For example, counts [(News, 3), (Sports, 0)] produce a single News row showing
                // 3.
                val rows = counts.filter { it.second > 0 }.map { (c, n) -> Row.CategoryRow(c, n) }
                binding.rbCatchupRecycler.adapter = CatchUpAdapter(rows)
                focusFirstRow()
            } catch (e: Exception) {
                binding.rbCatchupLoading.visibility = View.GONE
                showMessage(getString(R.string.error_load_failed))
            }
        }
    }

    /**
     * Resolve a [LiveChannel] from a channel id. Searches the in-memory cache
     * first, then asks [Catalog.liveStreams] with `categoryId = null` for all
     * channels. Returns null when the channel is not found or the lookup fails.
     */
    private suspend fun findChannel(channelId: Long): LiveChannel? {
        // Fast path: check in-memory caches first.
        channelsByCategory.values.asSequence()
            .flatten()
            .firstOrNull { it.id == channelId }
            ?.let { return it }
        // Cache miss: fetch all channels (categoryId = null) in one call.
        return withContext(Dispatchers.IO) {
            // A failed all-channels lookup becomes null, which loadStep1 treats like an unknown
            // id. The fetched list is not added to the cache.
            try {
                Catalog.liveStreams(this@CatchUpActivity, null)
                    .firstOrNull { it.id == channelId }
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Synchronous, because it reads only the cache filled by loadStep1. A category missing from
     * the cache therefore shows the no-channels message rather than fetching.
     */
    private fun openCategory(category: XtreamCategory) {
        currentCategory = category
        step = 2
        updateStepHeader()
        // Uses the same hasArchive filter as the step 1 count, so the list length matches the
        // number shown on the category row.
        val channels = (channelsByCategory[category.id] ?: emptyList())
            .filter { it.hasArchive }
        if (channels.isEmpty()) {
            binding.rbCatchupRecycler.adapter = null
            showMessage(getString(R.string.rb_c_catchup_no_channels))
            return
        }
        binding.rbCatchupMessage.visibility = View.GONE
        binding.rbCatchupRecycler.adapter = CatchUpAdapter(channels.map { Row.ChannelRow(it) })
        focusFirstRow()
    }

    /**
     * step and currentChannel are set before updateStepHeader, which reads both to build the
     * header.
     */
    private fun openChannel(channel: LiveChannel) {
        currentChannel = channel
        step = 3
        updateStepHeader()
        showLoading()
        lifecycleScope.launch {
            val programs = try {
                withContext(Dispatchers.IO) {
                    // The current time is passed in epoch seconds, the same unit as the
                    // programmes' start and stop fields.
                    Catalog.archivePrograms(
                        this@CatchUpActivity, channel,
                        System.currentTimeMillis() / 1000
                    )
                }
            } catch (e: Exception) {
                // A failed load says so, rather than that the channel has no programs.
                showMessage(getString(R.string.error_load_failed))
                // showLoading has already cleared the adapter, so only the error text remains on
                // screen.
                return@launch
            }
            binding.rbCatchupLoading.visibility = View.GONE
            if (programs.isEmpty()) {
                binding.rbCatchupRecycler.adapter = null
                showMessage(getString(R.string.rb_c_catchup_no_programs))
                return@launch
            }
            // Group by local calendar day: "Monday, 9 June 2026" headings.
            val dayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // dayKey uses a fixed US pattern so the comparison key does not depend on the device
            // locale. dayLabel is for display only. Both format in the device's default time zone.
            val dayLabel = SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault())
            val rows = ArrayList<Row>()
            var lastDay = ""
            // A header is added only when a programme's day differs from the previous programme's.
            // Starts at Monday 23:30 and Tuesday 00:15 give two headers, and same-day programmes
            // group together only when they are adjacent in the returned order.
            for (p in programs) {
                // Start times are epoch seconds, and Date expects milliseconds, hence the factor
                // of 1000.
                val day = dayKey.format(Date(p.startEpochSeconds * 1000))
                if (day != lastDay) {
                    lastDay = day
                    rows.add(Row.DateHeader(dayLabel.format(Date(p.startEpochSeconds * 1000))))
                }
                rows.add(Row.ProgramRow(p))
            }
            binding.rbCatchupMessage.visibility = View.GONE
            binding.rbCatchupRecycler.adapter = CatchUpAdapter(rows)
            focusFirstRow()
        }
    }

    private fun playProgram(program: EpgProgram) {
        val channel = currentChannel ?: return
        val url = Catalog.timeshiftUrl(this, channel, program)
        // A blank URL means no timeshift link could be built for this channel and programme, so
        // the player is never started with it.
        if (url.isBlank()) {
            Toast.makeText(this, R.string.archive_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // The player title joins the two names, for example "News 24 · Evening Report".
        PlayerActivity.start(this, url, "${channel.name} · ${program.title}")
    }

    /** BACK walks step 3 → 2 → 1 → leaves. */
    private fun goBackStep() {
        // Step 2 reloads step 1 with fresh categories and cached streams. Step 3 returns to the
        // remembered category from the cache, or to step 1 when none was chosen.
        when (step) {
            2 -> loadStep1()
            3 -> currentCategory?.let { openCategory(it) } ?: loadStep1()
            else -> finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // At step 1 the default handling closes the activity. Deeper steps walk back one step
        // instead.
        if (step > 1) goBackStep() else super.onBackPressed()
    }

    /**
     * Callers must set step and the current category or channel first. The header shows the step
     * number plus that name, falling back to the step's label when the name is missing.
     */
    private fun updateStepHeader() {
        val stepLabel = when (step) {
            1 -> R.string.rb_c_catchup_step_categories
            2 -> R.string.rb_c_catchup_step_channels
            else -> R.string.rb_c_catchup_step_programs
        }
        val context = when (step) {
            2 -> currentCategory?.name ?: getString(stepLabel)
            3 -> currentChannel?.name ?: getString(stepLabel)
            else -> getString(stepLabel)
        }
        binding.rbCatchupStep.text = getString(R.string.rb_c_catchup_step, step, context)
        applySectionBackVisibility(this, binding.rbCatchupBack)
    }

    /**
     * Clearing the adapter keeps the previous step's rows from staying clickable while the next
     * list loads.
     */
    private fun showLoading() {
        binding.rbCatchupMessage.visibility = View.GONE
        binding.rbCatchupRecycler.adapter = null
        binding.rbCatchupLoading.visibility = View.VISIBLE
    }

    private fun showMessage(text: String) {
        binding.rbCatchupLoading.visibility = View.GONE
        binding.rbCatchupMessage.text = text
        binding.rbCatchupMessage.visibility = View.VISIBLE
    }

    /** A fresh list replaced the content — park focus on its first row so the
     *  D-pad lands inside it instead of on the step header above. */
    private fun focusFirstRow() {
        // View holders for a new adapter exist only after the next layout pass, so the lookup is
        // posted. If row 0 is still not laid out, the lookup returns null and focus is left
        // unchanged.
        binding.rbCatchupRecycler.post {
            binding.rbCatchupRecycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        }
    }

    /* ================================================================
     * Rows — categories, channels, date headers and programs all render
     * through one recycler; each step swaps the whole list.
     * ================================================================ */

    private sealed class Row {
        /**
         * DateHeader is the only variant drawn with the header layout; the other three share the
         * row layout.
         */
        data class DateHeader(val label: String) : Row()
        data class CategoryRow(val category: XtreamCategory, val archiveCount: Int) : Row()
        data class ChannelRow(val channel: LiveChannel) : Row()
        data class ProgramRow(val program: EpgProgram) : Row()
    }

    /**
     * Holds a fixed list; a new step builds a new adapter instead of changing this one.
     */
    private inner class CatchUpAdapter(private val rows: List<Row>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Formats the start and end times of programme rows in the device locale.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        override fun getItemViewType(position: Int): Int =
            if (rows[position] is Row.DateHeader) TYPE_HEADER else TYPE_ROW

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_HEADER) {
                HeaderHolder(ItemRailBinding.inflate(inflater, parent, false))
            } else {
                RowHolder(ItemRbCatchupRowBinding.inflate(inflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each branch sets the visibility of every optional view, because a recycled holder
            // may still show the icon, subtitle or star of a previous row.
            when (val row = rows[position]) {
                is Row.DateHeader -> {
                    (holder as HeaderHolder).binding.root.apply {
                        text = row.label
                        // Headers are not focusable, so D-pad navigation moves from one programme
                        // to the next and skips over the day labels.
                        isFocusable = false
                        background = null
                        setTextColor(ContextCompat.getColor(
                            this@CatchUpActivity, R.color.innova_accent
                        ))
                    }
                }
                is Row.CategoryRow -> {
                    val b = (holder as RowHolder).binding
                    b.rbRowIcon.visibility = View.GONE
                    b.rbRowTitle.text = row.category.name
                    // The count comes from the step 1 pass, not from the current cache.
                    b.rbRowSubtitle.text = getString(
                        R.string.rb_c_catchup_category_count, row.archiveCount
                    )
                    b.rbRowSubtitle.visibility = View.VISIBLE
                    b.rbRowArchive.visibility = View.VISIBLE
                    b.rbRowFav.visibility = View.GONE
                    b.root.applyTvFocus()
                    b.root.setOnClickListener { openCategory(row.category) }
                }
                is Row.ChannelRow -> {
                    val b = (holder as RowHolder).binding
                    val channel = row.channel
                    // Channels with a blank icon URL hide the icon view instead of loading an
                    // empty image.
                    b.rbRowIcon.visibility =
                        if (channel.iconUrl.isNotBlank()) View.VISIBLE else View.GONE
                    if (channel.iconUrl.isNotBlank()) {
                        ImageLoader.loadInto(b.rbRowIcon, channel.iconUrl)
                    }
                    b.rbRowTitle.text = channel.name
                    // For example, a badge plus the plural for 7 archive days, joined by a middle
                    // dot.
                    b.rbRowSubtitle.text = getString(R.string.rb_c_archive_badge) + " · " +
                        resources.getQuantityString(
                            R.plurals.archive_days, channel.archiveDays, channel.archiveDays
                        )
                    b.rbRowSubtitle.visibility = View.VISIBLE
                    b.rbRowArchive.visibility = View.VISIBLE
                    bindFavStar(b, channel)
                    b.root.applyTvFocus()
                    b.root.setOnClickListener { openChannel(channel) }
                }
                is Row.ProgramRow -> {
                    val b = (holder as RowHolder).binding
                    val program = row.program
                    b.rbRowIcon.visibility = View.GONE
                    b.rbRowTitle.text = program.title
                    val times = timeFormat.format(Date(program.startEpochSeconds * 1000)) +
                        " – " +
                        timeFormat.format(Date(program.stopEpochSeconds * 1000))
                    // The description is appended only when it has text, so an empty one leaves
                    // just the time range.
                    b.rbRowSubtitle.text = if (program.description.isBlank()) times
                    else "$times · ${program.description}"
                    b.rbRowSubtitle.visibility = View.VISIBLE
                    b.rbRowArchive.visibility = View.VISIBLE
                    b.rbRowFav.visibility = View.GONE   // programs aren't favoritable
                    b.root.applyTvFocus()
                    b.root.setOnClickListener { playProgram(program) }
                }
            }
        }

        /** Live channels carry the ★-toggle; programs don't. */
        private fun bindFavStar(b: ItemRbCatchupRowBinding, channel: LiveChannel) {
            b.rbRowFav.visibility = View.VISIBLE
            refreshFavStar(this@CatchUpActivity, channel, b)
            b.rbRowFav.applyTvFocus()
            // After toggling, the star is redrawn from the store rather than from a local flag, so
            // it always matches the saved state.
            b.rbRowFav.setOnClickListener {
                FavoritesStore.toggle(
                    this@CatchUpActivity,
                    FavoriteEntry("live", channel.id, channel.name, channel.iconUrl)
                )
                refreshFavStar(this@CatchUpActivity, channel, b)
            }
        }

        private fun refreshFavStar(activity: CatchUpActivity, channel: LiveChannel, b: ItemRbCatchupRowBinding) {
            // Reads the stored state on every bind, so stars stay correct even when a holder is
            // reused for another channel.
            val fav = FavoritesStore.isFavorite(activity, "live", channel.id)
            b.rbRowFav.setTextColor(
                ContextCompat.getColor(
                    activity,
                    if (fav) R.color.innova_accent else R.color.innova_text_tertiary
                )
            )
            // The content description names the action a click will take, either remove or add.
            b.rbRowFav.contentDescription = activity.getString(
                if (fav) R.string.rb_c_favorite_remove else R.string.rb_c_favorite_add
            )
        }

        override fun getItemCount(): Int = rows.size

        inner class HeaderHolder(val binding: ItemRailBinding) :
            RecyclerView.ViewHolder(binding.root)

        inner class RowHolder(val binding: ItemRbCatchupRowBinding) :
            RecyclerView.ViewHolder(binding.root)
    }

    companion object {
        /** Long intent extra: pre-select a channel and jump straight to step 3.
         *  Absent / 0 = normal 3-step flow. */
        const val EXTRA_CHANNEL_ID = "channel_id"

        /**
         * Returned by getItemViewType and checked in onCreateViewHolder to choose between the
         * header layout and the row layout.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
    }
}
