/*
 * Lists the saved player sources on a simple list screen, with each row showing the source name,
 * its type and a marker on the active one, followed by a last row that opens the add-source
 * screen. Tapping a source opens an action dialog. Each action that changes SourcesStore is
 * followed by a call to build(), so the rows are always re-read from the store rather than edited
 * in place.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dratatix.player.R
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.M3uStore
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore

/** Gère les sources enregistrées : activation, ordre et suppression. */
class SourcesActivity : AppCompatActivity() {

    private lateinit var screen: SimpleListScreen

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        screen = SimpleListScreen(this, R.string.settings_my_sources)
        build()
        screen.focusFirst()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up sources added in AddSourceActivity once the user
        // comes back to this screen.
        build()
    }

    private fun build() {
        // Rows must be cleared first, or every rebuild would append a second copy of the list.
        screen.clearRows()
        val sources = SourcesStore.all(this)
        val activeId = SourcesStore.active(this)?.id
        if (sources.isEmpty()) {
            screen.message(getString(R.string.sources_empty))
        } else {
            // Clears an empty-list notice left over from an earlier build, once sources exist
            // again.
            screen.message(null)
        }

        sources.forEach { source ->
            val type = when (source) {
                is PlayerSource.Xtream -> getString(R.string.xtream_card_title)
                is PlayerSource.M3u -> getString(R.string.m3u_card_title)
            }
            // For the active Xtream source "Home", the row reads "Home", then on a new line the
            // Xtream title followed by " · " and the active label.
            val activeMark = if (source.id == activeId) " · ${getString(R.string.sources_active)}" else ""
            screen.row("${source.name}\n$type$activeMark") { showActions(source) }
        }

        // Dernière ligne : ajouter une source.
        val addLabel = getString(R.string.nav_add_source)
        screen.row(addLabel) {
            startActivity(Intent(this, AddSourceActivity::class.java))
        }
    }

    private fun showActions(source: PlayerSource) {
        // Active state is read again from the store when the dialog opens, not taken from the last
        // build.
        val isActive = SourcesStore.active(this)?.id == source.id
        val options = mutableListOf<Pair<String, () -> Unit>>()
        if (!isActive) {
            options += getString(R.string.sources_set_active) to {
                SourcesStore.setActive(this, source.id)
                build()
            }
        }
        options += getString(R.string.sources_move_up) to {
            SourcesStore.move(this, source.id, -1)
            build()
        }
        options += getString(R.string.sources_move_down) to {
            SourcesStore.move(this, source.id, +1)
            build()
        }
        options += getString(R.string.action_delete) to { confirmRemove(source) }

        // The index `which` points into `options` because the labels are mapped from that same
        // list, in the same order.
        AlertDialog.Builder(this)
            .setTitle(source.name)
            .setItems(options.map { it.first }.toTypedArray()) { _, which -> options[which].second() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun confirmRemove(source: PlayerSource) {
        AlertDialog.Builder(this)
            .setTitle(source.name)
            .setMessage(R.string.sources_remove_confirm)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                if (source is PlayerSource.M3u) M3uStore.clearCache(this, source.id)
                // An M3U source's cached data is cleared before the source itself is removed.
                SourcesStore.remove(this, source.id)
                LicenseManager.revalidateSourcesAsync(this)
                build()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }
}
