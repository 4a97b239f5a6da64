/*
 * Builds a data settings screen with three rows: export a JSON backup to a document the user
 * picks, import one from a picked document, and clear the recent-channels history. Export and
 * import go through system document pickers registered as activity-result launchers, whose
 * callbacks call writeBackup or readBackup only when a URI comes back. Both run in the lifecycle
 * coroutine scope, move stream I/O to the IO dispatcher and report the outcome through
 * screen.message.
 */
package com.dratatix.player.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.BackupManager
import com.dratatix.player.data.RecentChannelsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copia de seguridad y recuperación.
 */
class DataSettingsActivity : AppCompatActivity() {

    private lateinit var screen: SimpleListScreen

    /**
     * Wraps the incoming context with createLanguageContext before the activity uses it as its
     * base.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(createLanguageContext(newBase))

    /**
     * Registered as a field initializer so registration happens before the activity starts; a null
     * URI means the picker was cancelled and nothing is written.
     */
    private val exportLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) writeBackup(uri) }

    private val importLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) readBackup(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        screen = SimpleListScreen(this, R.string.settings_data, R.string.data_backup_note)
        
        screen.row(getString(R.string.data_backup_export)) {
            // The argument is only the suggested name for the new document.
            exportLauncher.launch("innova-player-respaldo.json")
        }
        screen.row(getString(R.string.data_backup_import)) {
            // MIME types the picker may offer, so plain-text files can also be chosen.
            importLauncher.launch(arrayOf("application/json", "text/plain"))
        }
        screen.row(getString(R.string.data_clear_history)) {
            RecentChannelsStore.clear(this)
            screen.message(getString(R.string.data_history_cleared))
        }
        screen.focusFirst()
    }

    private fun writeBackup(uri: Uri) {
        lifecycleScope.launch {
            try {
                val json = BackupManager.exportJson(this@DataSettingsActivity)
                // Only the write runs on IO; a null stream throws through error and lands in the
                // catch below.
                withContext(Dispatchers.IO) {
                    contentResolver.openOutputStream(uri)?.use {
                        it.write(json.toByteArray())
                    } ?: error("no output stream")
                }
            } catch (e: Exception) {
                screen.message(getString(R.string.error_load_failed))
            }
        }
    }

    private fun readBackup(uri: Uri) {
        lifecycleScope.launch {
            try {
                val content = withContext(Dispatchers.IO) {
                    contentResolver.openInputStream(uri)
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                        ?: error("no input stream")
                }
                val report = BackupManager.importJson(this@DataSettingsActivity, content)
                // If xtreamNeedingPassword holds A and B, a second line naming "A, B" is appended
                // to the summary.
                val msg = getString(
                    R.string.backup_import_done,
                    report.sourcesAdded, report.groupsRestored, report.favoritesRestored
                ) + if (report.xtreamNeedingPassword.isNotEmpty()) {
                    "\n" + getString(R.string.backup_import_password_note,
                        report.xtreamNeedingPassword.joinToString(", "))
                } else ""
                screen.message(msg)
            } catch (e: Exception) {
                // Any failure in reading or in importJson shows this same message.
                screen.message(getString(R.string.backup_import_error))
            }
        }
    }
}
