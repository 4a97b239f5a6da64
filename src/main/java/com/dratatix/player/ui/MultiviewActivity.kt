/*
 * Shows a wall of up to four live channels at once, each panel with its own ExoPlayer, inside a
 * grid that is rebuilt whenever a panel is added. The companion start() packs an optional channel
 * into intent extras. Once ParentalGate.ensureSection lets the activity through, init adds the
 * first panel, optionally assigns that channel, and loads the catalog in the background. The slots
 * list and selectedIndex are the shared state: selectedIndex decides which panel shows the focus
 * ring, gets audio, and opens full screen. Assigning a channel goes through assign's adult check
 * before assignNow builds the player, and the lifecycle callbacks pause, resume and release every
 * panel's player.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.AdultContent
import com.dratatix.player.data.AppText
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.databinding.ActivityMultiviewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MultiviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMultiviewBinding
    /**
     * Panels in display order. The shown code only appends, so a slot's position here always
     * equals the index its click listener captured in addSlot.
     */
    private val slots = ArrayList<Slot>()
    /**
     * Position in slots of the panel with the focus ring and sound. It starts at 0, the first
     * panel init adds.
     */
    private var selectedIndex = 0
    /**
     * Stays empty until loadChannels succeeds. showPicker refuses to open while it is empty.
     */
    private var channels: List<LiveChannel> = emptyList()
    /**
     * Maps category id to category name. It is used for adult checks and for the category passed
     * to the full-screen player.
     */
    private var categoryNames: Map<String, String> = emptyMap()
    /**
     * Set when the performance toast is shown, so the toast appears at most once per activity
     * instance.
     */
    private var warnedPerformance = false

    /**
     * Holds one panel's views and its playback state. player and channel stay null until a channel
     * is assigned, which is how onSlotClicked recognises an empty panel.
     */
    private class Slot(
        val root: FrameLayout,
        val playerView: PlayerView,
        val label: TextView,
        val emptyLabel: TextView,
    ) {
        var player: ExoPlayer? = null
        var channel: LiveChannel? = null
        var categoryName: String = ""
    }

    override fun attachBaseContext(newBase: Context) {
        // The context returned by createLanguageContext becomes this activity's base, so resources
        // the activity loads resolve through it.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)

        binding = ActivityMultiviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Slots, listeners and the catalog load are set up only inside the callback handed to the
        // gate for the live section.
        ParentalGate.ensureSection(this, "live") { init() }
    }

    private fun init() {
        // The first panel exists before any assignment, so slots[0] is valid for the preselected
        // channel.
        addSlot()

        val firstName = intent.getStringExtra(EXTRA_NAME).orEmpty()
        if (firstName.isNotBlank()) {
            // Rebuilds the channel from the extras written by start(). Its categoryId is blank and
            // categoryNames is still empty at this point, so the adult check in assign rests on
            // EXTRA_CATEGORY.
            val preselected = LiveChannel(
                id = intent.getLongExtra(EXTRA_ID, 0L),
                name = firstName,
                iconUrl = intent.getStringExtra(EXTRA_ICON).orEmpty(),
                categoryId = "",
                streamUrl = intent.getStringExtra(EXTRA_URL).orEmpty(),
            )
            assign(slots[0], preselected, intent.getStringExtra(EXTRA_CATEGORY).orEmpty())
        }

        binding.multiviewAddButton.setOnClickListener {
            // At four panels nothing is added. Otherwise the new empty panel opens the picker
            // right away.
            if (slots.size >= MAX_PANELS) {
                Toast.makeText(this, R.string.multiview_max, Toast.LENGTH_SHORT).show()
            } else {
                addSlot()
                showPicker(slots.last())
            }
        }
        binding.multiviewFullscreenButton.setOnClickListener {
            // Does nothing when the selected panel has no channel yet.
            slots.getOrNull(selectedIndex)?.channel?.let(::openFullscreen)
        }

        loadChannels()
    }

    private fun loadChannels() {
        lifecycleScope.launch {
            // Both catalog calls run off the main thread. Their results are stored back on the
            // main thread; when they fail, channels stay empty and the picker says so.
            val (streams, categories) = try {
                withContext(Dispatchers.IO) {
                    Catalog.liveStreams(this@MultiviewActivity, null) to Catalog.liveCategories(this@MultiviewActivity)
                }
            } catch (_: Exception) {
                return@launch
            }
            channels = streams
            // associate keeps the last name when two categories share an id.
            categoryNames = categories.associate { it.id to it.name }
        }
    }

    // ---------------------------------------------------------------- Slots

    private fun addSlot() {
        val frame = FrameLayout(this).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.innova_surface_1))
            isFocusable = true
        }
        val playerView = PlayerView(this).apply {
            useController = false
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
        val label = TextView(this).apply {
            setTextColor(ContextCompat.getColor(context, R.color.innova_text_primary))
            textSize = 13f
            setPadding(20, 8, 20, 8)
            // ARGB colour with partial alpha, so the label stays readable over video.
            setBackgroundColor(0x99000000.toInt())
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START,
            )
            visibility = View.GONE
        }
        val empty = TextView(this).apply {
            text = "+"
            textSize = 44f
            setTextColor(ContextCompat.getColor(context, R.color.innova_accent))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            )
        }
        // Order sets drawing order: the label and the "+" are added after the player view, so they
        // draw on top of it.
        frame.addView(playerView)
        frame.addView(label)
        frame.addView(empty)

        val slot = Slot(frame, playerView, label, empty)
        // Read before the add, so it equals this slot's position once appended.
        val index = slots.size
        frame.setOnClickListener { onSlotClicked(index) }
        // A long press always opens the picker, including on a filled panel, so its channel can be
        // replaced. Returning true consumes the press so no click follows.
        frame.setOnLongClickListener {
            showPicker(slot)
            true
        }
        slots.add(slot)
        // Re-applying selection after the rebuild gives the new panel its muted or unmuted state
        // and its ring.
        rebuildGrid()
        applySelection()
    }

    private fun rebuildGrid() {
        val grid = binding.multiviewGrid
        grid.removeAllViews()
        // Slots still sit in the previous build's rows; they are detached before being placed again.
        slots.forEach { (it.root.parent as? ViewGroup)?.removeView(it.root) }
        // With 1 slot, the panel fills the grid. With 2, they sit side by side in one row. With 3,
        // two go on top and the third is the only weighted child of the bottom row, so it spans
        // the full width. With 4, they form a 2×2 grid. The add button stops at MAX_PANELS, so it
        // never makes slots past index 3.
        when (slots.size) {
            0 -> Unit
            1 -> grid.addView(slots[0].root, rowParams())
            2 -> {
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                row.addView(slots[0].root, cellParams())
                row.addView(slots[1].root, cellParams())
                grid.addView(row, rowParams())
            }
            else -> {
                val top = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                val bottom = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                top.addView(slots[0].root, cellParams())
                top.addView(slots[1].root, cellParams())
                bottom.addView(slots[2].root, cellParams())
                if (slots.size > 3) bottom.addView(slots[3].root, cellParams())
                grid.addView(top, rowParams())
                grid.addView(bottom, rowParams())
            }
        }
    }

    /**
     * A zero height with weight 1 lets every row take an equal share of the grid.
     */
    private fun rowParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)

    /**
     * A zero width with weight 1 splits a row evenly between its cells. The margins are in pixels.
     */
    private fun cellParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            setMargins(3, 3, 3, 3)
        }

    // --------------------------------------------------------- Interaction

    private fun onSlotClicked(index: Int) {
        val slot = slots.getOrNull(index) ?: return
        // An empty panel opens the picker. Tapping another panel selects it, for example tapping
        // panel 2 while 0 is selected moves the ring and sound to 2. Tapping the already-selected
        // panel opens it full screen.
        when {
            slot.channel == null -> showPicker(slot)
            selectedIndex != index -> {
                selectedIndex = index
                applySelection()
            }
            else -> openFullscreen(slot.channel!!)
        }
    }

    /** Plays the selected panel's channel in the fully fledged player. */
    private fun openFullscreen(channel: LiveChannel) {
        // Finds the panel by channel equality to reuse its stored category name. The map lookup is
        // used only when no panel matches, because a slot's categoryName is never null, even when
        // empty.
        val slot = slots.firstOrNull { it.channel == channel }
        val url = Catalog.liveUrl(this, channel)
        PlayerActivity.start(
            this,
            url = url,
            title = channel.name,
            channel = channel,
            categoryName = slot?.categoryName
                ?: categoryNames[channel.categoryId].orEmpty(),
        )
    }

    private fun applySelection() {
        // One drawable instance is set as foreground on only the selected panel; all others get
        // null.
        val ring = ContextCompat.getDrawable(this, R.drawable.bg_focus_ring)
        slots.forEachIndexed { index, slot ->
            slot.root.foreground = if (index == selectedIndex) ring else null
            // Only the selected panel carries audio.
            slot.player?.volume = if (index == selectedIndex) 1f else 0f
        }
    }

    private fun assign(slot: Slot, channel: LiveChannel, categoryName: String) {
        // Either the name passed in or the name found through the channel's categoryId marks the
        // channel as adult.
        val isAdult = AdultContent.isAdultCategoryName(categoryName) ||
            AdultContent.isAdultCategoryName(categoryNames[channel.categoryId].orEmpty())
        if (isAdult) {
            ParentalGate.ensureAdultPlayback(this, "live", "multiview") {
                // For adult channels the panel is filled only from the gate's callback.
                assignNow(slot, channel, categoryName)
            }
        } else {
            assignNow(slot, channel, categoryName)
        }
    }

    private fun assignNow(slot: Slot, channel: LiveChannel, categoryName: String) {
        // Reassigning releases the previous player first, so each slot owns at most one player.
        slot.player?.release()
        val player = ExoPlayer.Builder(this).build()
        slot.player = player
        slot.playerView.player = player
        slot.channel = channel
        slot.categoryName = categoryName
        slot.label.text = AppText.uiText(channel.name)
        slot.label.visibility = View.VISIBLE
        slot.emptyLabel.visibility = View.GONE
        // A newly filled panel that is not selected starts muted, matching applySelection.
        player.volume = if (slots.indexOf(slot) == selectedIndex) 1f else 0f
        player.setMediaItem(MediaItem.fromUri(Catalog.liveUrl(this, channel)))
        player.prepare()
        player.playWhenReady = true

        // Warn once on phones when all panels are playing.
        val playing = slots.count { it.channel != null }
        if (playing >= MAX_PANELS && !warnedPerformance &&
            DeviceModeStore.get(this) == DeviceMode.PHONE
        ) {
            warnedPerformance = true
            Toast.makeText(this, R.string.multiview_perf_warning, Toast.LENGTH_LONG).show()
        }
    }

    // ------------------------------------------------------------- Picker

    private fun showPicker(slot: Slot) {
        // Before the catalog loads, or after it failed, no dialog opens. A panel just added by the
        // button stays empty.
        if (channels.isEmpty()) {
            Toast.makeText(this, R.string.multiview_no_channels, Toast.LENGTH_SHORT).show()
            return
        }
        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MultiviewActivity)
            setPadding(24, 16, 24, 16)
            // The list takes 70% of the screen height, for example 1920 px gives 1344 px.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.7).toInt(),
            )
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.multiview_pick_channel)
            .setView(list)
            .create()
        // The dialog is created before the adapter so the pick callback can dismiss it after
        // assigning.
        list.adapter = ChannelAdapter(channels) { picked ->
            val category = categoryNames[picked.categoryId].orEmpty()
            assign(slot, picked, category)
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        // Every panel pauses, including muted ones, while the activity is not in the foreground.
        slots.forEach { it.player?.pause() }
    }

    override fun onResume() {
        super.onResume()
        // Back from full screen or another app: the panels paused above play again.
        slots.forEach { it.player?.play() }
    }

    override fun onDestroy() {
        // Players are released before super.onDestroy. Each slot holds at most one player, so this
        // frees them all.
        slots.forEach { it.player?.release() }
        super.onDestroy()
    }

    companion object {
        /**
         * Public so other code can read the panel limit.
         */
        const val MAX_PANELS = 4

        private const val EXTRA_URL = "mv_url"
        private const val EXTRA_NAME = "mv_name"
        private const val EXTRA_ICON = "mv_icon"
        private const val EXTRA_ID = "mv_id"
        private const val EXTRA_CATEGORY = "mv_category"

        /** Opens the multiview wall, optionally with [channel] pre-assigned to slot 1. */
        fun start(context: Context, channel: LiveChannel?, categoryName: String = "") {
            val intent = Intent(context, MultiviewActivity::class.java).apply {
                if (channel != null) {
                    putExtra(EXTRA_URL, channel.streamUrl)
                    putExtra(EXTRA_NAME, channel.name)
                    putExtra(EXTRA_ICON, channel.iconUrl)
                    putExtra(EXTRA_ID, channel.id)
                    putExtra(EXTRA_CATEGORY, categoryName)
                }
            }
            context.startActivity(intent)
        }
    }
}
