/*
 * Manages the ordered list of EPG sources held in EpgSourcesStore, showing one row per source and
 * a final add row on a SimpleListScreen. Every change (move, delete, add) writes to the store
 * first and then calls build. build clears all rows and redraws them from the store, so the screen
 * keeps no copy of its own.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.dratatix.player.R
import com.dratatix.player.data.EpgSourceEntry
import com.dratatix.player.data.EpgSourcesStore

/**
 * EPG source manager: an ordered list of sources (each row shows its
 * priority and time offset, with move/delete actions) plus a dialog to
 * add sources with a name, URL and offset in minutes.
 */
class EpgSourcesActivity : AppCompatActivity() {

    private lateinit var screen: SimpleListScreen

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before the activity starts, so resources and strings resolve
        // through whatever context createLanguageContext returns.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        screen = SimpleListScreen(this, R.string.epg_sources_title, R.string.epg_sources_hint)
        // Rows must exist before focusFirst runs, so build comes first.
        build()
        screen.focusFirst()
    }

    private fun build() {
        screen.clearRows()
        val sources = EpgSourcesStore.all(this)
        // An empty list still shows the add row, because that row is appended after the loop
        // whatever the count.
        if (sources.isEmpty()) screen.message(getString(R.string.epg_empty)) else screen.message(null)

        // Priority is the 1-based position in the store's order, so the first source shows
        // priority 1 and moving a source changes this number.
        sources.forEachIndexed { i, s ->
            screen.row("${s.name}\n${s.url}\n${getString(R.string.epg_priority, i + 1)} · ${getString(R.string.epg_offset_value, s.offsetMinutes)}") {
                showActions(s)
            }
        }
        screen.row(getString(R.string.epg_add)) { showAddDialog() }
    }

    private fun showActions(source: EpgSourceEntry) {
        val actions = listOf(
            getString(R.string.sources_move_up) to {
                // Moves by id rather than index, then rebuilds so the priority labels match the
                // new order.
                EpgSourcesStore.move(this, source.id, -1); build()
            },
            getString(R.string.sources_move_down) to {
                EpgSourcesStore.move(this, source.id, +1); build()
            },
            getString(R.string.action_delete) to {
                // Delete only goes through the confirmation dialog's positive button; cancelling
                // leaves the store untouched.
                AlertDialog.Builder(this)
                    .setTitle(source.name)
                    .setMessage(R.string.epg_remove_confirm)
                    .setPositiveButton(R.string.action_delete) { _, _ ->
                        EpgSourcesStore.remove(this, source.id); build()
                    }
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show()
            },
        )
        // setItems passes the tapped index, which picks the lambda at the same position in
        // actions.
        AlertDialog.Builder(this)
            .setTitle(source.name)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun showAddDialog() {
        val name = field(InputType.TYPE_CLASS_TEXT, R.string.field_name)
        val url = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, R.string.field_url)
        // The signed-number input allows negative offsets, and the field starts at 0.
        val offset = field(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED, R.string.field_offset_minutes)
            .apply { setText("0") }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 8)
            addView(name); addView(url); addView(offset)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.epg_add)
            .setView(container)
            .setPositiveButton(R.string.action_save) { _, _ ->
                val u = url.text?.toString()?.trim().orEmpty()
                // A blank URL closes the dialog without saving. The name is passed untrimmed and
                // may be empty, and an offset that fails to parse, such as a lone "-", is stored
                // as 0.
                if (u.isNotBlank()) {
                    EpgSourcesStore.add(this, name.text?.toString().orEmpty(), u,
                        offset.text?.toString()?.toIntOrNull() ?: 0)
                    build()
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun field(type: Int, hint: Int) = EditText(this).apply {
        inputType = type
        setHint(getString(hint))
        isSingleLine = true
    }
}
