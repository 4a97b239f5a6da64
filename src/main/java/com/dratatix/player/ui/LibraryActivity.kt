/*
 * Shows stored recordings, pending schedules and downloads as one sectioned list, with a storage
 * total and a control to set the size cap. refresh() reads MediaLibrary and RecordingScheduler,
 * rebuilds the flat rows list and tells the adapter to redraw, and the adapter reads rows by
 * position. While the activity is resumed, a main-thread Runnable repeats refresh, and every tap
 * action calls refresh again so its result shows at once. Playback goes through an optional
 * ParentalGate section check, then the category check, and only then opens PlayerActivity.
 */
package com.dratatix.player.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.AppText
import com.dratatix.player.data.GrabLogic
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.data.RecordingScheduler
import com.dratatix.player.data.ScheduledRecording
import com.dratatix.player.databinding.ActivityLibraryBinding
import com.dratatix.player.databinding.ItemLibraryEntryBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The library — recordings, scheduled recordings and downloads in a flat
 * list grouped into sections, each row showing live status and progress.
 * It polls every two seconds while visible because recordings and
 * downloads move on their own between taps. Tapping a row offers its
 * actions (play, pause, resume, retry, stop, cancel, delete).
 */
class LibraryActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first refresh(). Every later caller (onResume, the tick,
     * dialog callbacks) runs after that point.
     */
    private lateinit var binding: ActivityLibraryBinding
    /**
     * Bound to the main looper so refreshTick runs on the UI thread, where rows and the views are
     * read and written.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The adapter's only data source. refresh() replaces it with a new list and never changes it
     * in place, then calls notifyDataSetChanged.
     */
    private var rows: List<Row> = emptyList()

    /**
     * Hands the framework the context from createLanguageContext, so every getString in this
     * activity resolves through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is inflated, so anything it sets is in effect when the views are
        // created.
        applyDeviceMode(this)
        binding = ActivityLibraryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.libraryList.layoutManager = LinearLayoutManager(this)
        binding.libraryList.adapter = LibraryAdapter()

        binding.libraryCapButton.setOnClickListener { showCapDialog() }

        // Notifications need this permission on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            // Asked only when the permission is missing. The list is filled by the next line
            // whether or not the user grants it.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 700)
        }

        // Fills the list on creation. onResume then refreshes again right away, so the first
        // display is built twice.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // The first tick comes 2000 ms after resuming. onPause removes it, so each resumed period
        // has a single polling chain and chains do not stack across pause and resume.
        handler.postDelayed(refreshTick, 2000)
    }

    override fun onPause() {
        handler.removeCallbacks(refreshTick)
        super.onPause()
    }

    /**
     * Reposts itself after each run, which gives a loop every 2000 ms that stops only when onPause
     * removes it.
     */
    private val refreshTick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 2000)
        }
    }

    /**
     * Section order is always recordings, then schedules, then downloads, and a header is added
     * only for a non-empty group. Example: 2 recordings, 0 schedules and 1 download give 5 rows:
     * header, recording, recording, header, download. Entries of any other kind are filtered out
     * and never shown.
     */
    private fun refresh() {
        val entries = MediaLibrary.all(this)
        val schedules = RecordingScheduler.all(this)

        val built = mutableListOf<Row>()
        val recordings = entries.filter { it.kind == LibraryEntry.Kind.RECORDING }
        val downloads = entries.filter { it.kind == LibraryEntry.Kind.DOWNLOAD }
        if (recordings.isNotEmpty()) {
            built.add(Row.Header(R.string.library_section_recordings))
            recordings.forEach { built.add(Row.EntryRow(it)) }
        }
        if (schedules.isNotEmpty()) {
            built.add(Row.Header(R.string.library_section_scheduled))
            schedules.forEach { built.add(Row.ScheduleRow(it)) }
        }
        if (downloads.isNotEmpty()) {
            built.add(Row.Header(R.string.library_section_downloads))
            downloads.forEach { built.add(Row.EntryRow(it)) }
        }
        rows = built
        // The whole list is redrawn because rows is rebuilt from scratch on every call, including
        // every 2-second tick.
        binding.libraryList.adapter?.notifyDataSetChanged()
        binding.libraryEmptyText.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE

        // When the cap is 0 or below, the "of cap" part is left out, so only the used size is
        // shown.
        val used = MediaLibrary.usedBytes(this)
        val cap = MediaLibrary.capBytes(this)
        binding.librarySpaceText.text = getString(
            R.string.library_space_used,
            GrabLogic.humanSize(used),
            if (cap > 0) getString(R.string.library_space_of_cap, GrabLogic.humanSize(cap)) else ""
        )
        binding.libraryCapButton.text = getString(R.string.library_cap_button)
    }

    private fun showCapDialog() {
        // Byte values with 0 meaning no cap. For example, 2L * 1024 * 1024 * 1024 = 2147483648.
        // The L on the first factor keeps the product in Long, so 50 GiB does not overflow Int.
        val options = longArrayOf(0L, 2L * 1024 * 1024 * 1024, 5L * 1024 * 1024 * 1024,
            10L * 1024 * 1024 * 1024, 20L * 1024 * 1024 * 1024, 50L * 1024 * 1024 * 1024)
        val labels = options.map {
            if (it == 0L) getString(R.string.library_cap_none) else GrabLogic.humanSize(it)
        }.toTypedArray<CharSequence>()
        val current = MediaLibrary.capBytes(this)
        // A stored cap that matches none of the options makes indexOfFirst return -1. That is
        // raised to 0, so "none" is preselected.
        val checked = options.indexOfFirst { it == current }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.library_cap_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                MediaLibrary.setCapBytes(this, options[which])
                // Picking an item saves it and closes the dialog right away, with no separate OK
                // step.
                dialog.dismiss()
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Builds label and action pairs for the entry's state. The dialog's items come from the same
     * list in the same order, so the tapped index selects the matching action. Every state branch
     * ends with a delete action.
     */
    private fun onEntryClicked(entry: LibraryEntry) {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        when (entry.state) {
            LibraryEntry.State.READY -> {
                actions.add(getString(R.string.library_action_play) to { playEntry(entry) })
                actions.add(getString(R.string.library_action_delete) to { confirmDeleteEntry(entry) })
            }
            // After stopping, the toast and refresh show the request at once. Any later state
            // change appears on a following tick.
            LibraryEntry.State.RECORDING -> {
                actions.add(getString(R.string.library_action_stop) to {
                    RecordActions.stop(this, entry.id)
                    Toast.makeText(this, R.string.library_stopping, Toast.LENGTH_SHORT).show()
                    refresh()
                })
                actions.add(getString(R.string.library_action_delete) to { confirmDeleteEntry(entry) })
            }
            // Queued and active downloads share the same Pause and Delete choices.
            LibraryEntry.State.DOWNLOADING, LibraryEntry.State.QUEUED -> {
                actions.add(getString(R.string.library_action_pause) to {
                    DownloadActions.pause(this, entry.id)
                    refresh()
                })
                actions.add(getString(R.string.library_action_delete) to { confirmDeleteEntry(entry) })
            }
            LibraryEntry.State.PAUSED -> {
                actions.add(getString(R.string.library_action_resume) to {
                    // A false result from resume is reported with the source-gone message. refresh
                    // runs in either case.
                    if (!DownloadActions.resume(this, entry)) {
                        Toast.makeText(this, R.string.download_source_gone, Toast.LENGTH_LONG).show()
                    }
                    refresh()
                })
                actions.add(getString(R.string.library_action_delete) to { confirmDeleteEntry(entry) })
            }
            LibraryEntry.State.FAILED -> {
                // Retry is offered only for failed downloads and reuses the same resume path as
                // Paused. Failed recordings get only Delete.
                if (entry.kind == LibraryEntry.Kind.DOWNLOAD) {
                    actions.add(getString(R.string.library_action_retry) to {
                        if (!DownloadActions.resume(this, entry)) {
                            Toast.makeText(this, R.string.download_source_gone, Toast.LENGTH_LONG).show()
                        }
                        refresh()
                    })
                }
                actions.add(getString(R.string.library_action_delete) to { confirmDeleteEntry(entry) })
            }
        }
        if (actions.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(entry.title)
            .setItems(actions.map { it.first }.toTypedArray<CharSequence>()) { _, which ->
                actions[which].second.invoke()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Works on the entry snapshot captured when its row was bound. A recording is stopped first so
     * that removal happens after the stop request.
     */
    private fun confirmDeleteEntry(entry: LibraryEntry) {
        AlertDialog.Builder(this)
            .setTitle(R.string.library_delete_title)
            .setMessage(getString(R.string.library_delete_message, entry.title))
            .setPositiveButton(R.string.library_action_delete) { _, _ ->
                if (entry.state == LibraryEntry.State.RECORDING) {
                    RecordActions.stop(this, entry.id)
                }
                MediaLibrary.remove(this, entry.id)
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The dialog has a single item, so any tap on it cancels this schedule and redraws the list.
     */
    private fun onScheduleClicked(schedule: ScheduledRecording) {
        AlertDialog.Builder(this)
            .setTitle(schedule.programTitle)
            .setItems(arrayOf<CharSequence>(getString(R.string.library_action_cancel_schedule))) { _, _ ->
                RecordingScheduler.cancel(this, schedule.id)
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A blank path or a file that no longer exists ends here with a toast, before any gate is
     * shown.
     */
    private fun playEntry(entry: LibraryEntry) {
        val file = File(entry.playPath)
        if (entry.playPath.isBlank() || !file.exists()) {
            Toast.makeText(this, R.string.library_file_missing, Toast.LENGTH_LONG).show()
            return
        }
        // PIN gate (see [ParentalGate]) by the section the entry came
        // from, stacked with the blocked-categories check (see
        // [RecordActions]).
        val section = when (entry.section) {
            "movies" -> "movies"
            "series" -> "series"
            else -> null // other sections skip the PIN gate
        }
        // Shared by both branches below, so the category check and the player launch happen the
        // same way with or without the PIN gate.
        val proceed = {
            RecordActions.ensureCategoryAllowed(this, entry.categoryName) {
                // PlayerActivity receives a file-scheme URI string for the local file, not the raw
                // path.
                val uri = Uri.fromFile(file).toString()
                PlayerActivity.start(this, uri, entry.title)
            }
        }
        if (section != null) {
            ParentalGate.ensureSection(this, section) { proceed() }
        } else {
            proceed()
        }
    }

    /**
     * Header rows use view type 0. EntryRow and ScheduleRow share type 1 and the same entry
     * layout.
     */
    private sealed class Row {
        data class Header(val textRes: Int) : Row()
        data class EntryRow(val entry: LibraryEntry) : Row()
        data class ScheduleRow(val schedule: ScheduledRecording) : Row()
    }

    private inner class LibraryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Created once per adapter and used only from binding on the main thread. The date form
         * prints something like "5 Mar · 14:30".
         */
        private val dateFormat = SimpleDateFormat("d MMM · HH:mm", Locale.getDefault())
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        /**
         * Only headers get type 0. onCreateViewHolder and the casts in onBindViewHolder rely on
         * this mapping.
         */
        override fun getItemViewType(position: Int): Int =
            if (rows[position] is Row.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                val view = inflater.inflate(R.layout.item_library_header, parent, false) as TextView
                HeaderHolder(view)
            } else {
                val b = ItemLibraryEntryBinding.inflate(inflater, parent, false)
                EntryHolder(b)
            }
        }

        /**
         * The casts hold because the holder type always comes from getItemViewType for the same
         * position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Header -> (holder as HeaderHolder).textView.setText(row.textRes)
                is Row.EntryRow -> bindEntry((holder as EntryHolder).binding, row.entry)
                is Row.ScheduleRow -> bindSchedule((holder as EntryHolder).binding, row.schedule)
            }
        }

        override fun getItemCount(): Int = rows.size

        /**
         * The detail line joins its parts with " · ": subtitle (skipped when blank or equal to the
         * title), creation time, size when above 0, and an error label for failed entries.
         */
        private fun bindEntry(b: ItemLibraryEntryBinding, entry: LibraryEntry) {
            b.libraryEntryTitle.text = AppText.uiText(entry.title)
            b.libraryEntryState.text = stateLabel(entry)

            val detail = mutableListOf<String>()
            if (entry.subtitle.isNotBlank() && entry.subtitle != entry.title) {
                detail.add(AppText.uiText(entry.subtitle))
            }
            detail.add(dateFormat.format(Date(entry.createdAtMs)))
            if (entry.sizeBytes > 0) detail.add(GrabLogic.humanSize(entry.sizeBytes))
            if (entry.state == LibraryEntry.State.FAILED && entry.errorCode.isNotBlank()) {
                detail.add(errorLabel(entry.errorCode))
            }
            // Note on finished entries whose error code marks them as partial.
            if (entry.state == LibraryEntry.State.READY && entry.errorCode.startsWith("partial")) {
                detail.add(getString(R.string.library_partial_note))
            }
            b.libraryEntryDetail.text = detail.joinToString(" · ")

            // For downloads, a segment count takes priority over byte totals. -1 means no
            // determinate value is available.
            val pct = when {
                entry.state == LibraryEntry.State.DOWNLOADING && entry.totalSegments > 0 ->
                    GrabLogic.percent(entry.doneSegments.size, entry.totalSegments)
                entry.state == LibraryEntry.State.DOWNLOADING && entry.totalBytes > 0 ->
                    GrabLogic.percent(entry.sizeBytes, entry.totalBytes)
                else -> -1
            }
            when {
                pct >= 0 -> {
                    b.libraryEntryProgress.visibility = View.VISIBLE
                    b.libraryEntryProgress.isIndeterminate = false
                    b.libraryEntryProgress.progress = pct
                }
                // Recordings always show an indeterminate bar. Downloads show one only when
                // neither a segment total nor a byte total is known.
                entry.state == LibraryEntry.State.DOWNLOADING ||
                    entry.state == LibraryEntry.State.RECORDING -> {
                    b.libraryEntryProgress.visibility = View.VISIBLE
                    b.libraryEntryProgress.isIndeterminate = true
                }
                else -> b.libraryEntryProgress.visibility = View.GONE
            }
            // Set again on every bind with the current entry, because holders are recycled between
            // rows.
            b.root.setOnClickListener { onEntryClicked(entry) }
        }

        /**
         * Schedules show a missed or scheduled label. The detail reads channel, start date and
         * time, then only the stop time.
         */
        private fun bindSchedule(b: ItemLibraryEntryBinding, schedule: ScheduledRecording) {
            b.libraryEntryTitle.text = AppText.uiText(schedule.programTitle)
            b.libraryEntryState.text = if (schedule.missed) {
                getString(R.string.library_state_missed)
            } else {
                getString(R.string.library_state_scheduled)
            }
            b.libraryEntryDetail.text = AppText.uiText(schedule.channelName) + " · " +
                    dateFormat.format(Date(schedule.startMs)) + " – " + timeFormat.format(Date(schedule.stopMs))
            b.libraryEntryProgress.visibility = View.GONE
            b.root.setOnClickListener { onScheduleClicked(schedule) }
        }

        /**
         * An expression over every State value, so a new state has to be given a label here before
         * this compiles.
         */
        private fun stateLabel(entry: LibraryEntry): String = when (entry.state) {
            LibraryEntry.State.READY -> getString(R.string.library_state_ready)
            LibraryEntry.State.RECORDING -> getString(R.string.library_state_recording)
            LibraryEntry.State.DOWNLOADING -> getString(R.string.library_state_downloading)
            LibraryEntry.State.QUEUED -> getString(R.string.library_state_queued)
            LibraryEntry.State.PAUSED -> getString(R.string.library_state_paused)
            LibraryEntry.State.FAILED -> getString(R.string.library_state_failed)
        }

        /**
         * Known codes map to text resources. Any other code is shown as is.
         */
        private fun errorLabel(code: String): String = when (code) {
            "source" -> getString(R.string.library_error_source)
            "format" -> getString(R.string.library_error_format)
            "missed" -> getString(R.string.library_error_missed)
            "network" -> getString(R.string.library_error_network)
            "space" -> getString(R.string.library_error_space)
            else -> code
        }
    }

    /**
     * Holds the inflated header TextView for view type 0.
     */
    private class HeaderHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
    /**
     * Holds the entry binding. It is shared by entry rows and schedule rows.
     */
    private class EntryHolder(val binding: ItemLibraryEntryBinding) : RecyclerView.ViewHolder(binding.root)
}
