/*
 * Lets the viewer pick an archived programme of a live channel and play it. The dialog is shown at
 * once, and a coroutine in the activity's lifecycleScope then loads the programmes. Only after
 * that does it swap the loading view for either the list or an empty message. The coroutine and
 * each row's click handler share the captured binding and dialog. A row click goes through play,
 * which needs a non-blank timeshift URL before it closes the dialog and opens the player.
 */
package com.dratatix.player.ui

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
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgProgram
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.databinding.DialogArchiveBinding
import com.dratatix.player.databinding.ItemArchiveProgramBinding
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Archive picker for a live channel.
 *
 * Shows an [AlertDialog] listing the channel's archived programmes as
 * [R.layout.item_archive_program] rows. Selecting a row resolves the
 * timeshift stream URL and forwards to [PlayerActivity].
 */
object ArchivePicker {

    /**
     * The precondition is channel.hasArchive; without it only a toast appears and no dialog is
     * built.
     */
    fun show(activity: AppCompatActivity, channel: LiveChannel) {
        if (!channel.hasArchive) {
            Toast.makeText(activity, R.string.archive_none_channel, Toast.LENGTH_LONG).show()
            return
        }

        val binding = DialogArchiveBinding.inflate(activity.layoutInflater)
        binding.archiveDialogTitle.text = channel.name
        // The same archiveDays value is passed as both the plural quantity and the format
        // argument, so 7 selects the plural form and also fills in the number.
        binding.archiveDialogSubtitle.text = activity.getString(R.string.archive_label) +
            " · " +
            activity.resources.getQuantityString(R.plurals.archive_days, channel.archiveDays, channel.archiveDays)
        binding.archiveDialogList.layoutManager = LinearLayoutManager(activity)

        val dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()
        // The dialog is shown before loading starts, so the loading view stays visible until the
        // coroutine hides it.
        dialog.show()

        activity.lifecycleScope.launch {
            // This converts milliseconds to seconds to match the epoch-second fields of
            // EpgProgram, for example 1_000_500 ms becomes 1000 s.
            val nowEpoch = System.currentTimeMillis() / 1000
            // Any exception becomes an empty list, so a failed load shows the same archive_empty
            // message as a channel with no programmes.
            val programs = try {
                Catalog.archivePrograms(activity, channel, nowEpoch)
            } catch (e: Exception) {
                emptyList()
            }

            // If the user cancelled while loading, the views of the closed dialog are left
            // untouched.
            if (!dialog.isShowing) return@launch
            binding.archiveDialogLoading.visibility = View.GONE

            if (programs.isEmpty()) {
                binding.archiveDialogMessage.setText(R.string.archive_empty)
                binding.archiveDialogMessage.visibility = View.VISIBLE
                return@launch
            }

            binding.archiveDialogList.visibility = View.VISIBLE
            // This lambda is the onPicked callback; play invokes it only once a usable URL exists.
            binding.archiveDialogList.adapter = ProgramAdapter(activity, channel, programs) {
                dialog.dismiss()
            }
            // Move focus to the first row once the list has laid it out.
            binding.archiveDialogList.post {
                binding.archiveDialogList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }
    }

    private fun play(
        activity: AppCompatActivity,
        channel: LiveChannel,
        program: EpgProgram,
        onDone: () -> Unit,
    ) {
        val url = Catalog.timeshiftUrl(activity, channel, program)
        // On a blank URL the dialog stays open, so another programme can be tried.
        if (url.isBlank()) {
            Toast.makeText(activity, R.string.archive_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // The dialog is dismissed before the player activity is started.
        onDone()
        PlayerActivity.start(
            context = activity,
            url = url,
            title = "${channel.name} · ${program.title}",
        )
    }

    private class ProgramAdapter(
        private val activity: AppCompatActivity,
        private val channel: LiveChannel,
        private val items: List<EpgProgram>,
        private val onPicked: () -> Unit,
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<ProgramAdapter.Holder>() {

        /**
         * Both formatters use the default locale and time zone and are created once per adapter
         * rather than on every bind.
         */
        private val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        inner class Holder(val binding: ItemArchiveProgramBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val binding = ItemArchiveProgramBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
            return Holder(binding)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val program = items[position]
            val binding = holder.binding
            // Epoch seconds are multiplied by 1000 for Date, giving "day · start – stop" in the
            // two patterns above.
            binding.archiveProgramTime.text =
                "${dayFormat.format(java.util.Date(program.startEpochSeconds * 1000))} · " +
                    "${timeFormat.format(java.util.Date(program.startEpochSeconds * 1000))} – " +
                    timeFormat.format(java.util.Date(program.stopEpochSeconds * 1000))
            binding.archiveProgramTitle.text = program.title

            val ring = ContextCompat.getDrawable(activity, R.drawable.bg_focus_ring)
            // Recycled rows get this listener replaced on every bind. Focus adds the ring as
            // foreground and scales the row to 102% over 120 ms, and losing focus reverses both.
            binding.root.setOnFocusChangeListener { v, hasFocus ->
                v.foreground = if (hasFocus) ring else null
                v.animate().scaleX(if (hasFocus) 1.02f else 1f)
                    .scaleY(if (hasFocus) 1.02f else 1f)
                    .setDuration(120).start()
            }
            // The click handler captures this position's program, so a recycled row always plays
            // what it currently shows.
            binding.root.setOnClickListener {
                play(activity, channel, program, onPicked)
            }
        }

        override fun getItemCount() = items.size
    }
}
