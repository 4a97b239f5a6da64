/*
 * Shows a dialog listing a live channel's current and upcoming EPG programs and turns a tap on a
 * row into a record action. show opens the dialog, resolves the category name off the main thread
 * and hands over to load, which fetches programs and binds them to ProgramAdapter. Each row click
 * goes to onProgramPicked, which asks GrabLogic for a capture window and then cancels an existing
 * schedule, starts recording at once, or stores a ScheduledRecording. After any change, onChanged
 * reruns load so the row labels follow RecordingScheduler's state. warnedThisSession is shared by
 * every dialog, so the inexact-alarm warning shows at most once per process.
 */
package com.dratatix.player.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.AppText
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.GrabLogic
import com.dratatix.player.data.GroupsStore
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.RecordingScheduler
import com.dratatix.player.data.ScheduledRecording
import com.dratatix.player.databinding.DialogArchiveBinding
import com.dratatix.player.databinding.ItemArchiveProgramBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Record dialog for a live channel: lists the channel's live-now and upcoming
 * EPG programs.
 *
 * Picking a program that is airing starts a recording right away, picking a
 * future one schedules it, and picking an already scheduled (not yet started)
 * one cancels it.
 */
object RecordProgramPicker {

    /**
     * Lives as long as the object; set in warnInexactAlarm and never reset here, so the warning
     * appears at most once per process.
     */
    private var warnedThisSession = false

    /**
     * The dialog opens empty right away; its list is filled later by load.
     */
    fun show(activity: AppCompatActivity, channel: LiveChannel) {
        val binding = DialogArchiveBinding.inflate(activity.layoutInflater)
        binding.archiveDialogTitle.text = channel.name
        binding.archiveDialogSubtitle.text = activity.getString(R.string.record_schedule_subtitle)
        binding.archiveDialogList.layoutManager = LinearLayoutManager(activity)

        val dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .create()
        dialog.show()

        // Runs in the activity's lifecycle scope, so the lookup and the first load are dropped if
        // the activity is destroyed; load then runs back on the main dispatcher.
        activity.lifecycleScope.launch {
            val categoryName = withContext(Dispatchers.IO) { Catalog.categoryNameOf(activity, channel) }
            load(activity, binding, dialog, channel, categoryName)
        }
    }

    private fun load(
        activity: AppCompatActivity,
        binding: DialogArchiveBinding,
        dialog: AlertDialog,
        channel: LiveChannel,
        categoryName: String
    ) {
        // Epoch seconds, taken once so the query range and the filter agree. For example, with now
        // = 10_000 the query asks for 6_400..96_400, and a program stopping at exactly 10_000 is
        // dropped because its stop must be greater than now.
        val now = System.currentTimeMillis() / 1000L
        // Resets to the loading state on each call, since load also serves as the refresh after
        // scheduling or canceling.
        binding.archiveDialogLoading.visibility = View.VISIBLE
        binding.archiveDialogList.visibility = View.GONE
        binding.archiveDialogMessage.visibility = View.GONE

        activity.lifecycleScope.launch {
            // Keep only programs that haven't ended yet, including the one airing now.
            val programs = withContext(Dispatchers.IO) {
                Catalog.epgPrograms(activity, channel, now - 3600, now + 86_400)
                    .filter { it.stopEpochSeconds > now }
            }
            binding.archiveDialogLoading.visibility = View.GONE
            if (programs.isEmpty()) {
                binding.archiveDialogMessage.text = activity.getString(R.string.record_no_programs)
                binding.archiveDialogMessage.visibility = View.VISIBLE
                return@launch
            }
            // A new adapter on each refresh, so every row is rebound against the current scheduler
            // state.
            binding.archiveDialogList.adapter = ProgramAdapter(activity, channel, categoryName, programs) {
                // After scheduling/canceling, refresh the rows so state labels update.
                load(activity, binding, dialog, channel, categoryName)
            }
            binding.archiveDialogList.visibility = View.VISIBLE
        }
    }

    private fun onProgramPicked(
        activity: AppCompatActivity,
        channel: LiveChannel,
        categoryName: String,
        program: EpgProgram,
        onChanged: () -> Unit
    ) {
        // The channel key plus the start time in milliseconds is how RecordingScheduler matches a
        // program; onBindViewHolder uses the same pair, so the row label and the cancel lookup
        // agree.
        val channelKey = GroupsStore.keyOf(channel)
        val startEpochMs = program.startEpochSeconds * 1000L

        // A null window means nothing can be recorded, so only a toast is shown; startsNow decides
        // between recording now and scheduling.
        val window = GrabLogic.windowForProgram(
            program.startEpochSeconds, program.stopEpochSeconds, System.currentTimeMillis()
        )
        if (window == null) {
            Toast.makeText(activity, R.string.record_error_window, Toast.LENGTH_SHORT).show()
            return
        }
        // A capture already bound to this exact program toggles a cancelation.
        val existing = RecordingScheduler.findForProgram(activity, channelKey, startEpochMs)
        // If a match exists but the program is already airing, no cancel happens and control falls
        // through to start recording now.
        if (existing != null && !window.startsNow) {
            // Scheduled (not yet started) → cancel it.
            RecordingScheduler.cancel(activity, existing.id)
            Toast.makeText(activity, R.string.record_schedule_cancelled, Toast.LENGTH_SHORT).show()
            onChanged()
            return
        }
        // The work runs only inside the ensureCategoryAllowed callback, so onChanged fires only if
        // that callback is invoked.
        if (window.startsNow) {
            // Already airing → begin a manual recording that stops at the end.
            RecordActions.ensureCategoryAllowed(activity, categoryName) {
                RecordActions.startNow(activity, channel, categoryName, program.title, window.stopEpochMs)
                onChanged()
            }
            return
        }
        // Future program → schedule it as a one-shot program record.
        RecordActions.ensureCategoryAllowed(activity, categoryName) {
            // Start and stop come from the computed window, not the raw program times. sourceId is
            // empty when there is no active source. A null result means the recording was not
            // stored.
            val recording = RecordingScheduler.schedule(
                activity,
                ScheduledRecording(
                    id = RecordingScheduler.newId(),
                    sourceId = Catalog.activeSource(activity)?.id.orEmpty(),
                    channelId = channel.id,
                    channelName = channel.name,
                    channelIcon = channel.iconUrl,
                    channelKey = channelKey,
                    categoryId = channel.categoryId,
                    categoryName = categoryName,
                    streamUrl = channel.streamUrl,
                    programTitle = program.title,
                    startMs = window.startEpochMs,
                    stopMs = window.stopEpochMs,
                    createdAtMs = System.currentTimeMillis()
                )
            )
            // Not stored, so no alarm was armed either.
            if (recording == null) {
                Toast.makeText(activity, R.string.record_error_space, Toast.LENGTH_LONG).show()
                return@ensureCategoryAllowed
            }
            Toast.makeText(activity, R.string.record_scheduled, Toast.LENGTH_SHORT).show()
            // Warn when the scheduler reports the recording as inexact; warnInexactAlarm itself
            // limits this to once.
            if (recording.inexact) warnInexactAlarm(activity)
            onChanged()
        }
    }

    private fun warnInexactAlarm(activity: AppCompatActivity) {
        if (warnedThisSession) return
        warnedThisSession = true
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.record_alarm_inexact_title)
            .setMessage(R.string.record_alarm_inexact_message)
            .setNegativeButton(android.R.string.ok, null)
        // Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API 31, so the settings button
        // is only added there. runCatching swallows the exception if no activity can handle the
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setPositiveButton(R.string.record_alarm_open_settings) { _, _ ->
                runCatching {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                }
            }
        }
        builder.show()
    }

    private class ProgramAdapter(
        private val activity: AppCompatActivity,
        private val channel: LiveChannel,
        private val categoryName: String,
        private val items: List<EpgProgram>,
        private val onChanged: () -> Unit
    ) : RecyclerView.Adapter<ProgramAdapter.Holder>() {

        /**
         * Formatters belong to this adapter and use the device locale; the day and time labels are
         * built from the program's epoch seconds converted to milliseconds.
         */
        private val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        inner class Holder(val binding: ItemArchiveProgramBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemArchiveProgramBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val program = items[position]
            val binding = holder.binding
            // The scheduler is queried on every bind, so rebinding after a reload picks up new or
            // cancelled schedules.
            val scheduled = RecordingScheduler.findForProgram(
                activity, GroupsStore.keyOf(channel), program.startEpochSeconds * 1000L
            ) != null
            val airing = program.covers(System.currentTimeMillis() / 1000L)
            // Scheduled takes priority over live. An airing program that is also scheduled shows
            // only the scheduled label.
            val state = when {
                scheduled -> " · " + activity.getString(R.string.record_state_scheduled)
                airing -> " · " + activity.getString(R.string.record_state_live)
                else -> ""
            }
            // Compact 2-line content: "Day · start – end · state" / "title".
            binding.archiveProgramTime.text =
                dayFormat.format(Date(program.startEpochSeconds * 1000L)) +
                    " · " + timeFormat.format(Date(program.startEpochSeconds * 1000L)) +
                    " – " + timeFormat.format(Date(program.stopEpochSeconds * 1000L)) + state
            binding.archiveProgramTitle.text = AppText.uiText(program.title)

            // While a row has focus it gets the ring drawable as its foreground and scales to 1.02
            // over 120 ms; it returns to 1.0 with no foreground when focus leaves.
            val ring = ContextCompat.getDrawable(activity, R.drawable.bg_focus_ring)
            binding.root.setOnFocusChangeListener { v, hasFocus ->
                v.foreground = if (hasFocus) ring else null
                val scale = if (hasFocus) 1.02f else 1.0f
                v.animate().scaleX(scale).scaleY(scale).setDuration(120).start()
            }
            binding.root.setOnClickListener {
                // Passes onChanged through so a cancel, start or schedule triggers a reload of the
                // list.
                onProgramPicked(activity, channel, categoryName, program, onChanged)
            }
        }
    }
}
