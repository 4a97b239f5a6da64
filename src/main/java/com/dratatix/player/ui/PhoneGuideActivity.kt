package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.GroupsStore
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.Timeshift
import com.dratatix.player.databinding.ActivityPhoneGuideBinding
import com.dratatix.player.databinding.ItemGuideRowBinding
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.HashSet
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Phone TV guide: one row per channel with the current programme and a timeline
 * of the visible window. Tapping a channel opens the player.
 */
class PhoneGuideActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhoneGuideBinding
    private var adapter: PhoneGuideAdapter? = null
    private var channels: List<LiveChannel> = emptyList()
    private var categoryNames: Map<String, String> = emptyMap()
    private val epgCache = HashMap<String, List<EpgProgram>>()
    private val epgQueued = HashSet<String>()
    private val epgQueue = ArrayDeque<LiveChannel>()
    private var epgJob: Job? = null
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())

    /// Visible EPG window (unix seconds): [windowStart, windowEnd].
    private var windowStart = 0L
    private var windowEnd = 0L

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityPhoneGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        PhoneNav.setup(this, binding.bottomNavInclude, PhoneDest.LIVE)
        binding.phoneGuideRecycler.layoutManager = LinearLayoutManager(this)
        resetWindow()
        binding.guidePrevButton.setOnClickListener { shiftWindow(-WINDOW_SECONDS) }
        binding.guideNextButton.setOnClickListener { shiftWindow(WINDOW_SECONDS) }
        binding.guideNowButton.setOnClickListener {
            resetWindow()
            refreshWindow()
        }
        load()
    }

    /** The "now" window: a 2-hour slot starting at the current hour. */
    private fun resetWindow() {
        val now = System.currentTimeMillis() / 1000
        // Rounds down to a whole hour of unix time. For example, now = 1000000 gives 1000000 %
        // 3600 = 2800, so windowStart = 997200 and windowEnd = 1004400.
        windowStart = now - (now % 3600)
        windowEnd = windowStart + WINDOW_SECONDS
    }

    /** Pan the visible window by [deltaSeconds], clamped to the archive depth on rewind. */
    private fun shiftWindow(deltaSeconds: Long) {
        windowStart += deltaSeconds
        if (deltaSeconds < 0) {
            // Rewind clamps to the longest archive offered by any channel.
            val maxDays = channels.maxOfOrNull { it.archiveDays } ?: 0
            val nowSec = System.currentTimeMillis() / 1000
            windowStart = Timeshift.clampWindowStart(windowStart, nowSec, maxDays)
        }
        // Set after the clamp, so the window always stays exactly WINDOW_SECONDS wide.
        windowEnd = windowStart + WINDOW_SECONDS
        refreshWindow()
    }

    /** Update the header label and reload EPG for the current window. */
    private fun refreshWindow() {
        binding.guideWindowLabel.text =
            "${dayFormat.format(Date(windowStart * 1000))} · ${timeFormat.format(Date(windowStart * 1000))}"
        // Cached EPG belongs to the old window; re-prefetch the first rows. Pending fetches are
        // dropped so the old window's keys can be queued again when it comes back.
        epgQueue.clear()
        epgQueued.clear()
        adapter?.notifyDataSetChanged()
        // Only the first PREFETCH_ROWS channels are queued up front.
        channels.take(PREFETCH_ROWS).forEach(::ensureEpg)
    }

    private fun load() {
        if (!Catalog.hasSource(this)) {
            binding.phoneGuideMessage.setText(R.string.error_no_source)
            binding.phoneGuideMessage.isVisible = true
            return
        }
        binding.phoneGuideLoading.isVisible = true
        lifecycleScope.launch {
            try {
                val sourceId = Catalog.activeSource(this@PhoneGuideActivity)?.id.orEmpty()
                categoryNames = Catalog.liveCategories(this@PhoneGuideActivity).associate { it.id to it.name }
                val all = Catalog.liveStreams(this@PhoneGuideActivity, null)
                channels = GroupsStore.sorted(
                    this@PhoneGuideActivity,
                    GroupsStore.visible(this@PhoneGuideActivity, sourceId, all)
                )
                // The spinner is hidden before either the empty state or the list is shown.
                binding.phoneGuideLoading.isVisible = false
                if (channels.isEmpty()) {
                    binding.phoneGuideMessage.setText(R.string.empty_category)
                    binding.phoneGuideMessage.isVisible = true
                    return@launch
                }
                adapter = PhoneGuideAdapter().also { binding.phoneGuideRecycler.adapter = it }
                // The first rows feed the horizontal timelines; the rest load
                // lazily as they scroll into view via onBindViewHolder.
                refreshWindow()
            } catch (_: Exception) {
                binding.phoneGuideLoading.isVisible = false
                binding.phoneGuideMessage.setText(R.string.error_load_failed)
                binding.phoneGuideMessage.isVisible = true
            }
        }
    }

    /** EPG cache key includes the window start, so a pan invalidates old slots. */
    private fun cacheKey(channel: LiveChannel) = GroupsStore.keyOf(channel) + '@' + windowStart

    /** Queue a channel's guide window for fetching; fetches run one at a time. */
    private fun ensureEpg(channel: LiveChannel) {
        val key = cacheKey(channel)
        // A key already cached or already queued is skipped. epgQueued is cleared when the window
        // changes, so each channel-and-window pair is queued at most once per visit of a window.
        if (epgCache.containsKey(key) || !epgQueued.add(key)) return
        epgQueue.addLast(channel)
        // Only one worker runs at a time. Its loop drains the whole queue, including channels
        // added while it is running, so nothing needs a second job.
        if (epgJob?.isActive == true) return
        epgJob = lifecycleScope.launch {
            while (epgQueue.isNotEmpty()) {
                val channel = epgQueue.removeFirst()
                // The key is rebuilt from windowStart when the fetch runs, not when the channel
                // was queued, so the stored key always matches the window that was actually
                // fetched.
                val nextKey = cacheKey(channel)
                val programs = try {
                    // The whole visible window, so the timeline can span it.
                    Catalog.epgPrograms(this@PhoneGuideActivity, channel, windowStart, windowEnd)
                } catch (_: Exception) {
                    // A failed fetch is cached as an empty list, so that channel is not retried
                    // for this window.
                    emptyList()
                }
                epgCache[nextKey] = programs
                // Matched by channel key rather than cache key, because the row position does not
                // depend on the window.
                val pos = channels.indexOfFirst { GroupsStore.keyOf(it) == GroupsStore.keyOf(channel) }
                if (pos >= 0) {
                    binding.phoneGuideRecycler.post {
                        // Notifying while RecyclerView is computing a layout throws, so the row
                        // update is skipped in that case.
                        if (!binding.phoneGuideRecycler.isComputingLayout) {
                            adapter?.notifyItemChanged(pos)
                        }
                    }
                }
                // Spaces out consecutive EPG requests by FETCH_GAP_MS.
                delay(FETCH_GAP_MS)
            }
        }
    }

    /** Tapping a channel starts live playback; archive is opt-in via the archive tag. */
    private fun play(channel: LiveChannel) {
        val now = System.currentTimeMillis() / 1000
        // Is 0 when no cached programme covers now. Seconds are converted to milliseconds.
        val programStopMs =
            (epgCache[cacheKey(channel)]?.firstOrNull { it.covers(now) }?.stopEpochSeconds ?: 0L) * 1000
        PlayerActivity.start(
            this,
            Catalog.liveUrl(this, channel),
            channel.name,
            channel,
            categoryNames[channel.categoryId].orEmpty(),
            programStopMs
        )
    }

    private fun showChannelActions(channel: LiveChannel) {
        val items = mutableListOf<Pair<String, () -> Unit>>()
        if (channel.hasArchive) {
            items += getString(R.string.archive_past_programs) to {
                ArchivePicker.show(this, channel)
            }
        }
        items += getString(R.string.record_now) to {
            val nowSec = System.currentTimeMillis() / 1000
            val now = epgCache[cacheKey(channel)]?.firstOrNull { it.covers(nowSec) }
            val category = categoryNames[channel.categoryId].orEmpty()
            // Recording starts only inside the callback passed to ensureCategoryAllowed.
            RecordActions.ensureCategoryAllowed(this, category) {
                RecordActions.startNow(
                    this,
                    channel,
                    category,
                    now?.title.orEmpty(),
                    (now?.stopEpochSeconds ?: 0L) * 1000
                )
            }
        }
        items += getString(R.string.record_schedule) to {
            RecordProgramPicker.show(this, channel)
        }
        AlertDialog.Builder(this)
            .setTitle(channel.name)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private inner class PhoneGuideAdapter : RecyclerView.Adapter<PhoneGuideAdapter.Holder>() {

        inner class Holder(val binding: ItemGuideRowBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(
                ItemGuideRowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )

        override fun getItemCount(): Int = channels.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val channel = channels[position]
            val binding = holder.binding
            // Without a channel number, the 1-based row position is shown.
            binding.guideChannelNum.text = (channel.num ?: (position + 1)).toString()
            binding.guideChannelName.text = channel.name
            ImageLoader.loadInto(binding.guideChannelLogo, channel.iconUrl)

            val programs = epgCache[cacheKey(channel)]
            val nowSec = System.currentTimeMillis() / 1000
            // Show the current programme; if nothing covers "now" fall back to
            // the first one starting at or after the window start.
            val current = programs?.firstOrNull { it.covers(nowSec) }
                ?: programs?.firstOrNull { it.startEpochSeconds >= windowStart }
            binding.guideChannelProgram.text = current?.title.orEmpty()

            // Archive depth tag; tapping it opens that channel's catch-up list.
            if (channel.hasArchive) {
                binding.guideChannelArchive.text =
                    getString(R.string.archive_label) + " · " +
                        resources.getQuantityString(
                            R.plurals.archive_days,
                            channel.archiveDays,
                            channel.archiveDays
                        )
                binding.guideChannelArchive.isVisible = true
                binding.guideChannelArchive.setOnClickListener {
                    ArchivePicker.show(this@PhoneGuideActivity, channel)
                }
            } else {
                binding.guideChannelArchive.isVisible = false
                // Holders are recycled, so the listener from a previous archived channel must be
                // cleared.
                binding.guideChannelArchive.setOnClickListener(null)
            }

            // Hold a channel to open its archive and recording actions.
            binding.root.setOnLongClickListener {
                showChannelActions(channel)
                true
            }

            // Draw the visible window of this channel's lineup on a timeline.
            binding.guideTimeline.setData(
                programs.orEmpty().filter {
                    // Overlap test. A programme from 9:30 to 10:30 is kept for a 10:00–12:00
                    // window, but one ending exactly at windowStart is dropped.
                    it.stopEpochSeconds > windowStart && it.startEpochSeconds < windowEnd
                },
                windowStart,
                windowEnd,
                nowSec,
                channel.archiveDays
            )
            binding.root.setOnClickListener { play(channel) }
            // Lazy loading. This returns immediately when the row's window is already cached or
            // queued, so repeated binds add no fetches.
            ensureEpg(channel)
        }
    }

    companion object {
        private const val PREFETCH_ROWS = 10

        /** Pause between EPG fetches. */
        private const val FETCH_GAP_MS = 60L

        /** Width of the visible EPG window. */
        private const val WINDOW_SECONDS = 2 * 3600L
    }
}
