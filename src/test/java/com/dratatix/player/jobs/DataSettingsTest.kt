/*
 * Exercises backup and history settings with an Xtream source in phone mode. A movie favourite is
 * exported, removed and imported back, a non-backup file is rejected, and the history is cleared.
 * Document pickers are answered by taking the pending request-for-result and returning a result
 * that carries a content URI. Robolectric's content resolver maps that URI to streams the test
 * registers. Export and import share one URI, and the written bytes are copied into the input
 * stream, so the import reads exactly what the export produced. Every outcome appears in the one
 * message view, and each step waits on its text.
 */
package com.dratatix.player.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.RecentChannelsStore
import com.dratatix.player.data.WatchProgress
import com.dratatix.player.ui.DataSettingsActivity
import com.dratatix.player.ui.SettingsActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 34: backup export and import through the document pickers, and clearing the history. */
class DataSettingsTest : JobTestBase() {

    @Test
    fun backupRoundTripAndClearHistory() {
        xtreamSource(DeviceMode.PHONE)
        val movie = FavoriteEntry("movie", 1001, "Night Run (2019)", "")
        FavoritesStore.toggle(context, movie)
        val settings = launch(SettingsActivity::class.java)
        row(settings, R.id.settingsSections, "Backup and data").performClick()
        val data = follow(settings) as DataSettingsActivity
        val message = data.findViewById<TextView>(R.id.simpleMessage)

        val file = Uri.parse("content://documents/innova-player-respaldo.json")
        val written = ByteArrayOutputStream()
        // Registered before the picker result arrives, so the export writes into this buffer.
        shadowOf(data.contentResolver).registerOutputStream(file, written)
        row(data, R.id.simpleContainer, "Export backup").performClick()
        pick(data, Intent.ACTION_CREATE_DOCUMENT, file)
        // The export completes asynchronously; a non-empty buffer shows it has written.
        waitUntil { written.size() > 0 }
        assertTrue(written.toString(Charsets.UTF_8.name()).contains("Night Run (2019)"))

        // The favourite is gone; importing the file brings it back.
        FavoritesStore.toggle(context, movie)
        shadowOf(data.contentResolver).registerInputStream(file, ByteArrayInputStream(written.toByteArray()))
        row(data, R.id.simpleContainer, "Import backup").performClick()
        pick(data, Intent.ACTION_OPEN_DOCUMENT, file)
        waitUntil { message.text.isNotEmpty() }
        // Compared with the done string formatted with the arguments 1, 0 and 1 for a backup
        // holding the single favourite.
        assertEquals(data.getString(R.string.backup_import_done, 1, 0, 1), message.text.toString())
        assertTrue(FavoritesStore.isFavorite(context, "movie", 1001))

        // A file that is not a backup gets the import error.
        val other = Uri.parse("content://documents/notes.txt")
        // The second URI serves plain text, so the import must fail and show the error message.
        shadowOf(data.contentResolver).registerInputStream(other, ByteArrayInputStream("shopping list".toByteArray()))
        row(data, R.id.simpleContainer, "Import backup").performClick()
        pick(data, Intent.ACTION_OPEN_DOCUMENT, other)
        waitUntil { message.text.toString() == data.getString(R.string.backup_import_error) }

        // Records a live channel view so that clearing has an entry to remove; RecentChannelsStore
        // then has to be empty.
        WatchProgress.touchLive(context, 101, "World News", "")
        row(data, R.id.simpleContainer, "Clear history").performClick()
        assertEquals(data.getString(R.string.data_history_cleared), message.text.toString())
        assertTrue(RecentChannelsStore.all(context).isEmpty())
    }

    /** Answers the document picker [screen] opened with [action] by choosing [uri]. */
    private fun pick(screen: Activity, action: String, uri: Uri) {
        // nextStartedActivityForResult also consumes the request; the action check keeps an export
        // picker from being answered as an import and vice versa.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Idling the main looper runs the result handler before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
