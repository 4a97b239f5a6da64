/*
 * An Android screen that shows a TV guide: a rail of channel groups, a list of channel rows with a
 * timeline over a two-hour window, and a preview panel for the focused row. onCreate wires the
 * buttons and sets the window to the current hour. After a parental PIN check when one applies,
 * startGuide loads categories and channels, builds the groups and selects the first. Selecting a
 * group resolves its channels, replaces the row adapter and queues EPG fetches. One coroutine
 * drains that queue one channel at a time, caches each result under channel key plus window start,
 * and then refreshes the matching row and the preview. Long presses open dialogs that write
 * through GroupsStore or FavoritesStore and then rebuild the rail or reapply the current group.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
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
import com.dratatix.player.data.GroupsStore
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.data.RecentChannelsStore
import com.dratatix.player.data.Timeshift
import com.dratatix.player.data.XtreamCategory
import com.dratatix.player.databinding.ActivityTvGuideBinding
import com.dratatix.player.databinding.ItemGuideGroupBinding
import com.dratatix.player.databinding.ItemGuideRowBinding
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * EPG grid.
 *
 * - A time axis (header + per-row timeline) over a two-hour window that can be
 *   shifted back (within the catch-up range) and forward.
 * - A per-channel program preview panel: focus a row and see the program
 *   airing now, or the next one in the window (title, times, progress, description).
 * - Category/group navigation, favorite/recent groups, user-created groups,
 *   and per-channel hide backed by [GroupsStore].
 * - Channels with catch-up show an "Archive · N days" badge.
 *
 * Layout: group rail (left) · channel rows (center) · preview (right).
 */
class TvGuideActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTvGuideBinding

    /** A selectable group in the left rail. */
    private data class GuideGroup(val id: String, val name: String)

    /**
     * Set by startGuide from the active source. Every GroupsStore lookup of hidden categories,
     * hidden channels and user groups is scoped by it.
     */
    private var sourceId = ""
    /**
     * Filled by load with blank-id categories removed. It feeds both the category groups in the
     * rail and categoryNameOf.
     */
    private var categories: List<XtreamCategory> = emptyList()
    /**
     * The full live catalog. Every group's channels are derived from it, and History and Favorites
     * build placeholder channels for entries it no longer contains.
     */
    private var allChannels: List<LiveChannel> = emptyList()

    /** Rebuilt whenever categories or user groups change. */
    private var groups: List<GuideGroup> = emptyList()
    /**
     * Null until the first group is set. onResume and most menu actions refresh the rows by
     * passing this group back to setGroup.
     */
    private var currentGroup: GuideGroup? = null
    /**
     * The rows now shown, after hide filtering and sorting. onEpgLoaded finds row positions here,
     * and shiftWindow takes its archive limit from these channels.
     */
    private var currentChannels: List<LiveChannel> = emptyList()

    /** Guide window (epoch seconds). Starts at the current hour. */
    private var windowStart = 0L
    /**
     * Always windowStart + WINDOW_SECONDS. resetWindow and shiftWindow both recompute it after
     * moving the start.
     */
    private var windowEnd = 0L

    /**
     * Both toggles are flipped from the manage menu and are held only in these fields. Both start
     * false.
     */
    private var showHiddenChannels = false
    private var showHiddenGroups = false

    /** EPG is fetched lazily, one channel at a time, in request order. */
    private val epgCache = HashMap<String, List<EpgProgram>>()
    /**
     * Keys already enqueued. Because add returns false for a key already present, a channel/window
     * pair is queued at most once even when several rows or prefetches ask for it.
     */
    private val epgQueued = HashSet<String>()
    /**
     * Each entry pairs a channel with the window bounds captured at enqueue time. A fetch
     * therefore covers the window that was showing when it was requested, even if the user has
     * shifted since.
     */
    private val epgQueue = ArrayDeque<Pair<LiveChannel, Pair<Long, Long>>>()
    /**
     * The single drain coroutine. ensureEpg starts a new one only when this one is missing or no
     * longer active.
     */
    private var epgJob: Job? = null

    /**
     * Target of the preview panel, the archive button and Multiview. setGroup clears it and then
     * points it at the first row; row focus replaces it.
     */
    private var focusedChannel: LiveChannel? = null
    private var groupAdapter: GuideGroupAdapter? = null
    private var rowAdapter: GuideRowAdapter? = null

    /**
     * Both formatters use the default time zone. Callers pass epoch seconds multiplied by 1000.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityTvGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.groupsRecycler.layoutManager = LinearLayoutManager(this)
        binding.guideRecycler.layoutManager = LinearLayoutManager(this)

        listOf(
            binding.guidePrevButton,
            binding.guideNextButton,
            binding.guideNowButton,
            binding.guideArchiveButton,
            binding.guideSortButton,
            binding.guideManageButton
        ).forEach { it.applyTvFocus() }

        binding.guidePrevButton.setOnClickListener { shiftWindow(-WINDOW_SECONDS) }
        binding.guideNextButton.setOnClickListener { shiftWindow(WINDOW_SECONDS) }
        binding.guideNowButton.setOnClickListener {
            resetWindow()
            refreshWindow()
        }
        binding.guideArchiveButton.setOnClickListener {
            focusedChannel?.let { ArchivePicker.show(this, it) }
        }
        binding.guideSortButton.setOnClickListener { showSortDialog() }
        binding.guideManageButton.setOnClickListener { showManageMenu() }

        // The window is set and drawn before the parental check, so the header and label already
        // show the current hour while the PIN prompt or the catalog load is pending.
        resetWindow()
        updateWindowChrome()

        // When the live section is blocked and not yet unlocked, the guide starts only after a
        // correct PIN; a failed prompt closes the activity. The return keeps startGuide from
        // running before the answer arrives.
        if (ParentalStore.isSectionBlocked(this, "live") &&
            !ParentalStore.isUnlocked(this)
        ) {
            ParentalGate.promptPin(this) { ok ->
                if (ok) startGuide() else finish()
            }
            return
        }
        startGuide()
    }

    private fun startGuide() {
        val source = Catalog.activeSource(this)
        // With no active source, only the title and an error are shown. Nothing is loaded, so the
        // rail and rows stay empty.
        if (source == null) {
            binding.guideSourceName.text = getString(R.string.app_name)
            showMessage(R.string.error_no_source)
            return
        }
        sourceId = source.id
        binding.guideSourceName.text = source.name
        load()
    }

    override fun onResume() {
        super.onResume()
        // Refresh the history group when coming back to the guide.
        if (currentGroup?.id == GROUP_HISTORY) {
            // setGroup recreates the row adapter and scrolls back to the top. moveFocus = false
            // only skips focusing the first row.
            currentGroup?.let { setGroup(it, moveFocus = false) }
        }
    }

    // ---- Data loading -------------------------------------------------------

    private fun load() {
        binding.loadingBar.visibility = View.VISIBLE
        // Both catalog calls share one try block, so a failure in either leaves groups empty and
        // shows the load error. lifecycleScope cancels the coroutine when the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                // Categories with a blank id are left out.
                categories = Catalog.liveCategories(this@TvGuideActivity).filter { it.id.isNotBlank() }
                allChannels = Catalog.liveStreams(this@TvGuideActivity, null)
                binding.loadingBar.visibility = View.GONE
                rebuildGroups()
                // rebuildGroups always puts All channels first, so this selects it and moves focus
                // into its first row.
                groups.firstOrNull()?.let { setGroup(it, moveFocus = true) }
            } catch (e: Exception) {
                binding.loadingBar.visibility = View.GONE
                showMessage(R.string.error_load_failed)
            }
        }
    }

    // ---- Window / time axis -------------------------------------------------

    private fun resetWindow() {
        val now = System.currentTimeMillis() / 1000
        // Example: at 10:47:30 into an hour, now % 3600 is 2850, so the start drops back to the
        // hour boundary and the end lands two hours later.
        windowStart = now - (now % 3600) // start at the current hour
        windowEnd = windowStart + WINDOW_SECONDS
    }

    private fun shiftWindow(deltaSeconds: Long) {
        // Both buttons move by a full window width. Only moves backward are clamped.
        windowStart += deltaSeconds
        if (deltaSeconds < 0) {
            // Don't scroll back past the earliest catch-up window.
            val maxArchiveDays = currentChannels.maxOfOrNull { it.archiveDays } ?: 0
            windowStart = Timeshift.clampWindowStart(
                windowStart, System.currentTimeMillis() / 1000, maxArchiveDays
            )
        }
        // Recomputed after any clamping, so the window stays exactly two hours wide.
        windowEnd = windowStart + WINDOW_SECONDS
        refreshWindow()
    }

    private fun refreshWindow() {
        updateWindowChrome()
        // Rebinding every row makes each bind call ensureEpg with the new window's cache key.
        // Entries for earlier windows stay cached, so returning to a window reuses them.
        rowAdapter?.notifyDataSetChanged()
        // Queue EPG of the first rows for the new window.
        currentChannels.take(EPG_PREFETCH_ROWS).forEach { ensureEpg(it) }
        // The preview now reads the new window's cache key and shows the loading text until that
        // fetch lands.
        focusedChannel?.let { updatePreview(it) }
    }

    private fun updateWindowChrome() {
        // Both the hour header and the label are driven from the same window bounds. The label
        // reads as the day, then the start and end times.
        binding.guideHours.setWindow(windowStart, windowEnd)
        binding.guideWindowLabel.text =
            "${dayFormat.format(Date(windowStart * 1000))} · " +
                "${timeFormat.format(Date(windowStart * 1000))} – " +
                timeFormat.format(Date(windowEnd * 1000))
    }

    // ---- Groups -------------------------------------------------------------

    private fun rebuildGroups() {
        // Rail order is All channels, History, Favorites, user groups, then categories in catalog
        // order. Hidden categories are skipped unless showHiddenGroups is on.
        val hiddenCats = GroupsStore.hiddenCategories(this, sourceId)
        val built = mutableListOf(GuideGroup(GROUP_ALL, getString(R.string.guide_all_channels)))
        built += GuideGroup(GROUP_HISTORY, getString(R.string.guide_history))
        built += GuideGroup(GROUP_FAVORITES, getString(R.string.nav_favorites))
        for (g in GroupsStore.userGroups(this, sourceId)) {
            // Prefixing the ids lets resolveChannels and showGroupMenu tell user groups from
            // categories. Without it, a user group and a category with the same raw id would
            // collide.
            built += GuideGroup(GROUP_USER_PREFIX + g.id, g.name)
        }
        for (category in categories) {
            if (!showHiddenGroups && category.id in hiddenCats) continue
            built += GuideGroup(GROUP_CAT_PREFIX + category.id, category.name)
        }
        groups = built
        // A new adapter is built on every rebuild. If the current group is no longer in the list,
        // no item matches its id and nothing is highlighted.
        groupAdapter = GuideGroupAdapter(groups)
        binding.groupsRecycler.adapter = groupAdapter
        currentGroup?.let { groupAdapter?.updateSelection(it.id) }
    }

    private fun setGroup(group: GuideGroup, moveFocus: Boolean) {
        currentGroup = group
        groupAdapter?.updateSelection(group.id)
        currentChannels = resolveChannels(group)
        // Cleared so a channel from the previous group cannot stay in the preview. For an empty
        // group it stays null, and the archive button then does nothing.
        focusedChannel = null

        rowAdapter = GuideRowAdapter(currentChannels)
        binding.guideRecycler.adapter = rowAdapter
        binding.guideRecycler.scrollToPosition(0)

        // An empty group shows the message and a cleared preview titled with the group name. The
        // return skips the EPG prefetch.
        if (currentChannels.isEmpty()) {
            showMessage(R.string.guide_empty_group)
            clearPreview(group.name)
            return
        }
        // Hides a message left by an earlier empty group or a load error.
        binding.messageText.visibility = View.GONE
        // Prefetches the first EPG_PREFETCH_ROWS channels. Binding those rows calls ensureEpg
        // again, but the queued set drops the repeats.
        currentChannels.take(EPG_PREFETCH_ROWS).forEach { ensureEpg(it) }
        // Preview follows the first row even before anything is focused.
        currentChannels.firstOrNull()?.let {
            focusedChannel = it
            updatePreview(it)
        }
        if (moveFocus) {
            // Posted because the new adapter's view holders exist only after the next layout pass.
            binding.guideRecycler.post { focusRow(0) }
        }
    }

    private fun resolveChannels(group: GuideGroup): List<LiveChannel> {
        val raw: List<LiveChannel> = when {
            group.id == GROUP_ALL -> allChannels
            // Placeholders for channels gone from the catalog get an empty categoryId. Since load
            // drops blank-id categories, categoryNameOf returns "" for them.
            group.id == GROUP_HISTORY ->
                // Recently played, mapped to catalog entries when still present.
                RecentChannelsStore.all(this).map { recent ->
                    allChannels.firstOrNull { it.id == recent.id } ?: LiveChannel(
                        id = recent.id, name = recent.name,
                        iconUrl = recent.iconUrl, categoryId = ""
                    )
                }
            // Only favorites of type "live" are listed, in the order FavoritesStore returns them.
            group.id == GROUP_FAVORITES ->
                FavoritesStore.all(this).filter { it.type == "live" }.map { fav ->
                    allChannels.firstOrNull { it.id == fav.id } ?: LiveChannel(
                        id = fav.id, name = fav.name, iconUrl = fav.imageUrl,
                        categoryId = ""
                    )
                }
            group.id.startsWith(GROUP_USER_PREFIX) -> {
                val userGroup = GroupsStore.userGroups(this, sourceId)
                    .firstOrNull { it.id == group.id.removePrefix(GROUP_USER_PREFIX) }
                // associateBy keeps the last channel for any duplicate key. Stored keys with no
                // matching channel are dropped by mapNotNull.
                val byKey = allChannels.associateBy { GroupsStore.keyOf(it) }
                userGroup?.channelKeys?.mapNotNull { byKey[it] } ?: emptyList()
            }
            // A category group lists the channels whose categoryId equals the id after the "cat:"
            // prefix.
            group.id.startsWith(GROUP_CAT_PREFIX) -> {
                val categoryId = group.id.removePrefix(GROUP_CAT_PREFIX)
                allChannels.filter { it.categoryId == categoryId }
            }
            else -> emptyList()
        }
        // Favorites/Recents show even per-channel hidden entries; normal
        // groups never do (they're behind the "show hidden" toggle).
        if (group.id == GROUP_HISTORY || group.id == GROUP_FAVORITES) return raw
        // History and Favorites returned above, so they skip both the hide filter and the sort and
        // keep their store order. All other groups pass through both.
        val visible = if (showHiddenChannels) raw else GroupsStore.visible(this, sourceId, raw)
        return GroupsStore.sorted(this, visible)
    }

    private fun focusRow(position: Int) {
        // requestFocus returns a Boolean, so the elvis branch runs only when the holder or its
        // view is missing. It retries once after 60 ms and then gives up.
        binding.guideRecycler.findViewHolderForAdapterPosition(position)
            ?.itemView?.requestFocus()
            ?: binding.guideRecycler.postDelayed(
                { binding.guideRecycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() },
                60
            )
    }

    // ---- Management menus ---------------------------------------------------

    private fun showManageMenu() {
        // Label/action pairs, so the dialog's index can call the matching action.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        items += getString(R.string.multiview_label) to {
            val focused = focusedChannel
            // The focused channel may be null. The category name then falls back to "".
            MultiviewActivity.start(this, focused, focused?.let { categoryNameOf(it) } ?: "")
        }
        items += getString(R.string.group_create) to { createGroup() }
        items += getString(R.string.guide_sort_label) to { showSortDialog() }
        items += getString(R.string.group_show_hidden) to {
            // Rebuilding the rail does not change currentGroup, so reapplying the remembered group
            // keeps the same rows showing under the new rail.
            showHiddenGroups = !showHiddenGroups
            val keepGroup = currentGroup
            rebuildGroups()
            keepGroup?.let { setGroup(it, moveFocus = false) }
        }
        items += getString(R.string.channel_show_hidden) to {
            // Re-resolving the current group is enough here, since the channel hide filter is
            // applied in resolveChannels.
            showHiddenChannels = !showHiddenChannels
            currentGroup?.let { setGroup(it, moveFocus = false) }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.guide_manage)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun showSortDialog() {
        val modes = listOf(
            "source" to R.string.sort_source,
            "number" to R.string.sort_number,
            "name" to R.string.sort_name
        )
        val labels = modes.map { getString(it.second) }.toTypedArray()
        // A stored mode not in the list gives -1. coerceAtLeast(0) then preselects "source".
        val current = modes.indexOfFirst { it.first == GroupsStore.sortMode(this) }
        AlertDialog.Builder(this)
            .setTitle(R.string.guide_sort_label)
            .setSingleChoiceItems(labels, current.coerceAtLeast(0)) { dialog, which ->
                GroupsStore.setSortMode(this, modes[which].first)
                dialog.dismiss()
                // Reapplies the current group so its rows are re-sorted. History and Favorites
                // come back in store order because resolveChannels does not sort them.
                currentGroup?.let { setGroup(it, moveFocus = false) }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun createGroup() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = getString(R.string.group_name_hint)
            isSingleLine = true
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.group_create)
            .setView(dialogContainer(input))
            .setPositiveButton(R.string.action_create) { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                // A blank or whitespace-only name closes the dialog without creating anything.
                if (name.isBlank()) return@setPositiveButton
                GroupsStore.createGroup(this, sourceId, name)
                // The new group joins the rail, but the selection and the rows stay as they were.
                rebuildGroups()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun showGroupMenu(group: GuideGroup) {
        // Only category and user groups have a menu; the rail sets long-click listeners only for
        // those. Any other id falls through and shows nothing.
        if (group.id.startsWith(GROUP_CAT_PREFIX)) {
            val categoryId = group.id.removePrefix(GROUP_CAT_PREFIX)
            val hidden = categoryId in GroupsStore.hiddenCategories(this, sourceId)
            AlertDialog.Builder(this)
                .setTitle(group.name)
                .setItems(
                    arrayOf(getString(if (hidden) R.string.group_show_hidden else R.string.group_hide))
                ) { _, _ ->
                    GroupsStore.setCategoryHidden(this, sourceId, categoryId, !hidden)
                    val keep = currentGroup
                    rebuildGroups()
                    // Example: hiding the category now shown switches the rows to the first rail
                    // group, which is All channels. Unhiding, or hiding another group, reapplies
                    // the group that was showing.
                    if (!hidden && keep?.id == group.id) {
                        groups.firstOrNull()?.let { setGroup(it, moveFocus = false) }
                    } else {
                        keep?.let { setGroup(it, moveFocus = false) }
                    }
                }
                .setNegativeButton(R.string.dialog_cancel, null)
                .show()
        } else if (group.id.startsWith(GROUP_USER_PREFIX)) {
            val groupId = group.id.removePrefix(GROUP_USER_PREFIX)
            val items = listOf<Pair<String, () -> Unit>>(
                getString(R.string.group_rename) to { renameGroup(groupId, group.name) },
                getString(R.string.group_delete) to {
                    GroupsStore.deleteGroup(this, sourceId, groupId)
                    rebuildGroups()
                    // Deleting any user group jumps to the first rail group, even when a different
                    // group was showing.
                    groups.firstOrNull()?.let { setGroup(it, moveFocus = false) }
                }
            )
            AlertDialog.Builder(this)
                .setTitle(group.name)
                .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
                .setNegativeButton(R.string.dialog_cancel, null)
                .show()
        }
    }

    private fun renameGroup(groupId: String, currentName: String) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            // The field starts with the current name. A blank result is ignored, just as in
            // createGroup.
            setText(currentName)
            isSingleLine = true
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.group_rename)
            .setView(dialogContainer(input))
            .setPositiveButton(R.string.action_save) { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                if (name.isBlank()) return@setPositiveButton
                GroupsStore.renameGroup(this, sourceId, groupId, name)
                rebuildGroups()
                currentGroup?.let { setGroup(it, moveFocus = false) }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun showChannelMenu(channel: LiveChannel) {
        // Favorite, hidden and user-group state are read once when the menu opens, so the toggle
        // labels and actions reflect that moment.
        val key = GroupsStore.keyOf(channel)
        val isFavorite = FavoritesStore.isFavorite(this, "live", channel.id)
        val hidden = key in GroupsStore.hiddenChannels(this, sourceId)
        val inUserGroup = currentGroup?.id?.startsWith(GROUP_USER_PREFIX) == true

        val items = mutableListOf<Pair<String, () -> Unit>>()
        // Only channels with catch-up get the archive entry.
        if (channel.hasArchive) {
            items += getString(R.string.archive_past_programs) to {
                ArchivePicker.show(this, channel) // open a past/archived programme
            }
        }
        // Record from now on.
        items += getString(R.string.record_now) to { recordNow(channel) }
        // Schedule a recording.
        items += getString(R.string.record_schedule) to {
            RecordProgramPicker.show(this, channel)
        }
        items += getString(
            if (isFavorite) R.string.action_remove_favorite else R.string.action_add_favorite
        ) to {
            FavoritesStore.toggle(
                this,
                FavoriteEntry("live", channel.id, channel.name, channel.iconUrl)
            )
            // Only the Favorites group is refreshed after a toggle. Other groups do not depend on
            // favorite state.
            if (currentGroup?.id == GROUP_FAVORITES) currentGroup?.let {
                setGroup(it, moveFocus = false)
            }
        }
        items += getString(R.string.channel_add_to_group) to { addToGroup(channel) }
        if (inUserGroup) {
            items += getString(R.string.channel_remove_from_group) to {
                // This entry exists only when inUserGroup was true at build time, which required
                // currentGroup to be non-null then.
                val groupId = currentGroup!!.id.removePrefix(GROUP_USER_PREFIX)
                GroupsStore.setChannelInGroup(this, sourceId, groupId, key, false)
                currentGroup?.let { setGroup(it, moveFocus = false) }
            }
        }
        items += getString(
            if (hidden) R.string.channel_show_hidden else R.string.channel_hide
        ) to {
            // In normal groups the row disappears, unless hidden channels are shown. History and
            // Favorites keep showing it, since resolveChannels skips the hide filter for them.
            GroupsStore.setChannelHidden(this, sourceId, key, !hidden)
            currentGroup?.let { setGroup(it, moveFocus = false) }
        }
        AlertDialog.Builder(this)
            .setTitle(channel.name)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Category name for a live channel, or "" when unknown. */
    private fun categoryNameOf(channel: LiveChannel): String =
        categories.firstOrNull { it.id == channel.categoryId }?.name ?: ""

    /**
     * "Record now": start a recording of the channel now, ending with the
     * programme currently airing when the guide cache knows it. Gated by
     * [RecordActions.ensureCategoryAllowed].
     */
    private fun recordNow(channel: LiveChannel) {
        // When no cached window has the programme airing now, the title is "" and the end time is
        // 0. A programme stopping at 7200 s passes 7_200_000 ms.
        val now = System.currentTimeMillis() / 1000
        // The programme airing now, when the guide cache has it.
        val airing = airingNow(channel, now)
        val category = categoryNameOf(channel)
        RecordActions.ensureCategoryAllowed(this, category) {
            RecordActions.startNow(
                this, channel, category,
                airing?.title ?: "",
                (airing?.stopEpochSeconds ?: 0L) * 1000L
            )
        }
    }

    private fun addToGroup(channel: LiveChannel) {
        val groupsNow = GroupsStore.userGroups(this, sourceId)
        // With no user groups yet, the create dialog opens instead, and the channel is not added.
        if (groupsNow.isEmpty()) {
            createGroup() // nothing yet — offer to create one first
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.channel_add_to_group)
            .setItems(groupsNow.map { it.name }.toTypedArray()) { _, which ->
                GroupsStore.setChannelInGroup(
                    this, sourceId, groupsNow[which].id, GroupsStore.keyOf(channel), true
                )
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun dialogContainer(input: EditText): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, not dp.
            setPadding(48, 16, 48, 8)
            addView(input)
        }
    }

    // ---- EPG (lazy, throttled) ----------------------------------------------

    private fun cacheKey(channel: LiveChannel) = "${GroupsStore.keyOf(channel)}@$windowStart"

    /** The programme on [channel] at [now], from any cached window: the one shown may be shifted away from now. */
    private fun airingNow(channel: LiveChannel, now: Long): EpgProgram? =
        epgCache.filterKeys { it.startsWith("${GroupsStore.keyOf(channel)}@") }.values
            .firstNotNullOfOrNull { programs -> programs.firstOrNull { it.covers(now) } }

    /**
     * Steps: return if this channel/window is cached or already queued, else enqueue it with the
     * current bounds. A drain coroutine starts only if none is active; an active loop picks up the
     * new entry because it rechecks the queue after each fetch. lifecycleScope runs on the main
     * thread, so the queue and maps are touched from one thread.
     */
    private fun ensureEpg(channel: LiveChannel) {
        val key = cacheKey(channel)
        if (epgCache.containsKey(key)) return
        if (!epgQueued.add(key)) return
        epgQueue.addLast(channel to (windowStart to windowEnd))
        if (epgJob?.isActive == true) return
        epgJob = lifecycleScope.launch {
            while (epgQueue.isNotEmpty()) {
                val (next, bounds) = epgQueue.removeFirst()
                // A failed fetch is cached as an empty list. The preview then shows "no EPG"
                // instead of loading, and ensureEpg does not fetch that channel/window again.
                val programs = try {
                    Catalog.epgPrograms(this@TvGuideActivity, next, bounds.first, bounds.second)
                } catch (e: Exception) {
                    emptyList() // a failed fetch leaves the row empty, not broken
                }
                // The key is built from the captured bounds, not the current windowStart. It
                // matches cacheKey only while that window is still showing, or when the user comes
                // back to it.
                epgCache["${GroupsStore.keyOf(next)}@${bounds.first}"] = programs
                onEpgLoaded(next)
                // 90 ms between fetches. Prefetching 12 rows therefore spends at least 1080 ms in
                // pauses alone.
                delay(EPG_FETCH_GAP_MS)
            }
        }
    }

    private fun onEpgLoaded(channel: LiveChannel) {
        // Rows are matched by GroupsStore key. A channel from a group no longer shown gives -1 and
        // no row update.
        val position = currentChannels.indexOfFirst {
            GroupsStore.keyOf(it) == GroupsStore.keyOf(channel)
        }
        if (position >= 0) binding.guideRecycler.post {
            // RecyclerView throws when notified during layout, so the change is posted and skipped
            // if a layout is in progress. A skipped row keeps its old content until it is next
            // bound.
            if (!binding.guideRecycler.isComputingLayout) rowAdapter?.notifyItemChanged(position)
        }
        val focused = focusedChannel
        // Refreshes the preview only if the fetched channel is still the focused one.
        if (focused != null && GroupsStore.keyOf(focused) == GroupsStore.keyOf(channel)) {
            updatePreview(focused)
        }
    }

    // ---- Preview panel ------------------------------------------------------

    private fun onChannelFocused(channel: LiveChannel) {
        focusedChannel = channel
        // Focused rows beyond the prefetched first rows get their EPG requested here.
        ensureEpg(channel)
        updatePreview(channel)
    }

    /**
     * The plural form is chosen by archiveDays, which also fills the format argument.
     */
    private fun archiveBadgeText(channel: LiveChannel): String =
        getString(R.string.archive_label) + " · " +
            resources.getQuantityString(R.plurals.archive_days, channel.archiveDays, channel.archiveDays)

    private fun updatePreview(channel: LiveChannel) {
        binding.previewChannelName.text = channel.name
        if (channel.hasArchive) {
            binding.previewArchiveBadge.text = archiveBadgeText(channel)
            binding.previewArchiveBadge.visibility = View.VISIBLE
        } else {
            binding.previewArchiveBadge.visibility = View.GONE
        }
        ImageLoader.loadInto(binding.previewLogo, channel.iconUrl)

        val now = System.currentTimeMillis() / 1000
        val programs = epgCache[cacheKey(channel)]
        // No entry for this channel/window yet means the fetch is still pending. A failed fetch
        // has an empty list and shows "no EPG" instead.
        if (programs == null) {
            binding.previewProgramTitle.text = getString(R.string.loading)
            binding.previewProgramTime.text = ""
            binding.previewProgress.visibility = View.GONE
            binding.previewProgramDesc.text = ""
            return
        }
        val current = programs.firstOrNull { it.covers(now) }
        // The programme airing now wins; otherwise the first programme, in list order, starting at
        // or after windowStart. Example: with the window shifted to 14:00–16:00 and now at 10:30,
        // nothing covers now, so a 14:00 programme is shown.
        val shown = current ?: programs.firstOrNull { it.startEpochSeconds >= windowStart }
        // A programme with a blank title counts as no EPG.
        if (shown == null || shown.title.isBlank()) {
            binding.previewProgramTitle.text = getString(R.string.guide_no_epg)
            binding.previewProgramTime.text = ""
            binding.previewProgress.visibility = View.GONE
            binding.previewProgramDesc.text = ""
            return
        }
        binding.previewProgramTitle.text = shown.title
        val range = "${timeFormat.format(Date(shown.startEpochSeconds * 1000))} – " +
            timeFormat.format(Date(shown.stopEpochSeconds * 1000))
        binding.previewProgramTime.text =
            if (current != null) "${getString(R.string.guide_now)} · $range" else range
        val progress = shown.progressAt(now)
        if (progress != null) {
            binding.previewProgress.visibility = View.VISIBLE
            // The fraction is scaled by 1000, so 0.25 sets 250. When progressAt returns null, the
            // bar is hidden.
            binding.previewProgress.progress = (progress * 1000).toInt()
        } else {
            binding.previewProgress.visibility = View.GONE
        }
        binding.previewProgramDesc.text = shown.description
    }

    private fun clearPreview(groupName: String) {
        binding.previewChannelName.text = groupName
        binding.previewArchiveBadge.visibility = View.GONE
        // Passing null clears the logo from the previous channel.
        ImageLoader.loadInto(binding.previewLogo, null)
        binding.previewProgramTitle.text = getString(R.string.guide_no_epg)
        binding.previewProgramTime.text = ""
        binding.previewProgress.visibility = View.GONE
        binding.previewProgramDesc.text = ""
    }

    // ---- Playback -----------------------------------------------------------

    private fun playChannel(channel: LiveChannel) {
        val url = Catalog.liveUrl(this, channel)
        if (url.isBlank()) {
            showMessage(R.string.playback_error)
            return
        }
        val now = System.currentTimeMillis() / 1000
        // End of whatever is airing now (0 if EPG hasn't loaded).
        val programStopMs = (airingNow(channel, now)?.stopEpochSeconds ?: 0L) * 1000L
        PlayerActivity.start(this, url, channel.name, channel, categoryNameOf(channel), programStopMs)
    }

    private fun showMessage(messageRes: Int) {
        binding.messageText.text = getString(messageRes)
        // The message stays visible until setGroup hides it for a non-empty group.
        binding.messageText.visibility = View.VISIBLE
    }

    // ---- Adapters -----------------------------------------------------------

    private inner class GuideGroupAdapter(private val items: List<GuideGroup>) :
        RecyclerView.Adapter<GuideGroupAdapter.Holder>() {

        private var selectedId: String? = null

        fun updateSelection(id: String) {
            // Rebinds every item, so the old and the new selection both restyle.
            selectedId = id
            notifyDataSetChanged()
        }

        inner class Holder(val binding: ItemGuideGroupBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemGuideGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val group = items[position]
            holder.binding.root.apply {
                text = group.name
                val selected = group.id == selectedId
                setBackgroundResource(
                    if (selected) R.drawable.bg_guide_group_selected else R.drawable.bg_focusable_control
                )
                setTextColor(
                    ContextCompat.getColor(
                        this@TvGuideActivity,
                        if (selected) R.color.innova_on_accent else R.color.innova_text_secondary
                    )
                )
                // In the rail, moving focus switches the group without moving focus away, and a
                // click switches it (focus has often done so already) and moves focus into the
                // first row.
                applyFocusRing(this) {
                    // The id check skips a rebuild when focus returns to the group already shown.
                    // A rebuild would reset the rows and scroll them to the top.
                    if (currentGroup?.id != group.id) setGroup(group, moveFocus = false)
                }
                setOnClickListener {
                    if (currentGroup?.id != group.id) setGroup(group, moveFocus = true)
                    else if (currentChannels.isNotEmpty()) focusRow(0)
                }
                // View holders are reused across positions, so the else branch clears a long-click
                // listener left by a category or user group.
                if (group.id.startsWith(GROUP_CAT_PREFIX) || group.id.startsWith(GROUP_USER_PREFIX)) {
                    setOnLongClickListener {
                        showGroupMenu(group)
                        true
                    }
                } else {
                    setOnLongClickListener(null)
                }
            }
        }
    }

    private inner class GuideRowAdapter(private val items: List<LiveChannel>) :
        RecyclerView.Adapter<GuideRowAdapter.Holder>() {

        inner class Holder(val binding: ItemGuideRowBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemGuideRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val channel = items[position]
            val b = holder.binding
            // A channel without num shows its 1-based position, so position 4 shows "5".
            b.guideChannelNum.text = (channel.num ?: (position + 1)).toString()
            b.guideChannelName.text = channel.name
            ImageLoader.loadInto(b.guideChannelLogo, channel.iconUrl)

            val now = System.currentTimeMillis() / 1000
            val programs = epgCache[cacheKey(channel)]
            // Uses the same now-or-next rule as the preview, so the row text and the panel agree.
            val current = programs?.firstOrNull { it.covers(now) }
                ?: programs?.firstOrNull { it.startEpochSeconds >= windowStart }
            b.guideChannelProgram.text = current?.title ?: ""

            if (channel.hasArchive) {
                b.guideChannelArchive.text = archiveBadgeText(channel)
                b.guideChannelArchive.visibility = View.VISIBLE
            } else {
                b.guideChannelArchive.visibility = View.GONE
            }

            // Keeps programmes that overlap the window. Example: for 10:00–12:00, a 09:30–10:15
            // programme is kept, while one starting at 12:00 is dropped because its start is not
            // before the end.
            val windowPrograms = programs?.filter {
                it.stopEpochSeconds > windowStart && it.startEpochSeconds < windowEnd
            } ?: emptyList()
            b.guideTimeline.setData(windowPrograms, windowStart, windowEnd, now, channel.archiveDays)

            // Replaces the focus listener on every bind, so a reused holder reports the channel
            // now bound to it.
            applyFocusRing(b.root) { onChannelFocused(channel) }
            b.root.setOnClickListener { playChannel(channel) }
            // Long-press opens the channel actions; returning true consumes the event.
            b.root.setOnLongClickListener {
                showChannelMenu(channel)
                true
            }

            // Rows scrolled into view beyond the prefetched ones request their EPG here. Already
            // cached or queued rows return at once.
            ensureEpg(channel)
        }
    }

    /** Focus ring plus a subtle scale; [onFocused] runs when the view gains focus. */
    private fun applyFocusRing(view: View, onFocused: () -> Unit) {
        // One drawable is shared by this view's focus gains. The scale animates to 1.04 on gain
        // and back to 1.0 on loss over 150 ms.
        val ring = ContextCompat.getDrawable(this, R.drawable.bg_focus_ring)
        view.setOnFocusChangeListener { v, hasFocus ->
            v.foreground = if (hasFocus) ring else null
            val scale = if (hasFocus) 1.04f else 1.0f
            v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
            if (hasFocus) onFocused()
        }
    }

    companion object {
        /**
         * Built-in ids start with "__", and categories and user groups carry their own prefixes.
         * Ids from the two stores therefore cannot clash with each other or with the built-in
         * groups.
         */
        private const val GROUP_ALL = "__all"
        private const val GROUP_HISTORY = "__history"
        private const val GROUP_FAVORITES = "__favorites"
        private const val GROUP_CAT_PREFIX = "cat:"
        private const val GROUP_USER_PREFIX = "user:"

        /** Guide window width: 2 hours. */
        private const val WINDOW_SECONDS = 2 * 3600L

        /** Pause between EPG fetches. */
        private const val EPG_FETCH_GAP_MS = 90L

        /** Rows whose EPG is prefetched eagerly when a group loads. */
        private const val EPG_PREFETCH_ROWS = 12
    }
}
