/*
 * Seeds MediaLibrary with a ready recording backed by a 3072-byte file, a running recording and a
 * ready download. It also adds one RecordingScheduler entry that starts an hour from now. The test
 * then drives LibraryActivity through its rows: each row click opens a list dialog, and pick
 * chooses an item by position. Results are read from toasts, started intents and the stores. The
 * second test corrupts the library's JSON file and checks that the next write starts a fresh list
 * and keeps the old text beside it.
 */
package com.dratatix.player.jobs

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.data.RecordingScheduler
import com.dratatix.player.data.ScheduledRecording
import com.dratatix.player.service.RecordingService
import com.dratatix.player.ui.DownloadActions
import com.dratatix.player.ui.LibraryActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 13: the library of recordings, schedules and downloads: sizes, play, stop, cancel, delete, cap. */
class LibraryTest : JobTestBase() {

    @Test
    fun libraryListsEntriesWithSizesAndPlaysStopsCancelsDeletesAndCaps() {
        xtreamSource()
        // 3072 bytes is 3 × 1024, shown as 3.0 KB in the detail line checked at row 1.
        val file = File(MediaLibrary.recordingsDir(context), "morning.ts").apply { writeBytes(ByteArray(3072)) }
        val now = System.currentTimeMillis()
        MediaLibrary.put(context, LibraryEntry("rec-1", LibraryEntry.Kind.RECORDING, "Morning Report", "World News",
            state = LibraryEntry.State.READY, createdAtMs = now, sizeBytes = 3072, playPath = file.absolutePath))
        MediaLibrary.put(context, LibraryEntry("rec-2", LibraryEntry.Kind.RECORDING, "City Live", "City News",
            state = LibraryEntry.State.RECORDING, createdAtMs = now))
        MediaLibrary.put(context, LibraryEntry("dl-1", LibraryEntry.Kind.DOWNLOAD, "Night Run (2019)",
            state = LibraryEntry.State.READY, createdAtMs = now, sizeBytes = 262_144))
        // The schedule runs from now + 1 h to now + 3 h, so it is still pending when the library
        // lists it.
        RecordingScheduler.schedule(context, ScheduledRecording("sch-1", "", 201L, "Sports One", "", "201", "2",
            "Sports", "", "Football Tonight", now + 3_600_000, now + 10_800_000, now))
        val library = launch(LibraryActivity::class.java, DownloadActions.libraryIntent(context))
        val list = library.findViewById<RecyclerView>(R.id.libraryList)
        // Three section headings, two recordings, one schedule, one download.
        assertEquals(7, list.adapter!!.itemCount)
        assertTrue(detail(list, 1).endsWith("3.0 KB"))
        // 262_144 bytes is 256 × 1024, shown as 256.0 KB.
        assertTrue(detail(list, 6).endsWith("256.0 KB"))
        library.findViewById<View>(R.id.libraryCapButton).performClick()
        pick(1)
        // Used space is 3072 + 262_144 = 265_216 bytes, which is 259.0 KB. The 2.0 GB cap is the
        // result of picking item 1 in the cap dialog.
        assertEquals("Used: 259.0 KB of 2.0 GB", library.findViewById<TextView>(R.id.librarySpaceText).text.toString())

        row(list, 1).performClick()
        pick(0) // Play
        val player = follow(library).findViewById<PlayerView>(R.id.rbPlayerView)
        // The player is given a file URI built from the entry's playPath.
        assertEquals(Uri.fromFile(file), player.player!!.currentMediaItem!!.localConfiguration!!.uri)
        file.delete()
        // The file is now gone, so the same Play choice shows a toast instead of opening a player.
        row(list, 1).performClick()
        pick(0)
        assertEquals("The file no longer exists", ShadowToast.getTextOfLatestToast())

        row(list, 2).performClick()
        pick(0) // Stop the running recording
        assertEquals("Stopping…", ShadowToast.getTextOfLatestToast())
        // The stop request reaches RecordingService as a started-service intent.
        assertEquals(RecordingService::class.java.name, shadowOf(library).nextStartedService.component!!.className)
        row(list, 4).performClick()
        pick(0) // Cancel the schedule
        assertTrue(RecordingScheduler.all(context).isEmpty())
        row(list, 1).performClick()
        pick(1) // Delete, then confirm
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmed delete is applied through posted work, so the looper is idled before the
        // store is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(MediaLibrary.get(context, "rec-1"))
        // With rec-1 deleted and sch-1 cancelled, the list shrinks from 7 rows to 4.
        assertEquals(4, list.adapter!!.itemCount)
    }

    @Test
    fun anUnreadableLibraryFileIsKeptAsideWhenTheNextEntryIsStored() {
        val file = File(context.filesDir, "media-library.json")
        // The text breaks off inside a string, so it cannot be parsed as JSON.
        val broken = """[{"id":"rec-1","kind":"RECORDING","title":"Morning Rep"""
        file.writeText(broken)
        MediaLibrary.put(context, LibraryEntry("dl-1", LibraryEntry.Kind.DOWNLOAD, "Night Run (2019)",
            state = LibraryEntry.State.QUEUED, createdAtMs = System.currentTimeMillis()))
        // Only the new entry is listed; nothing from the unreadable file is merged in.
        assertEquals(listOf("dl-1"), MediaLibrary.all(context).map { it.id })
        // The unreadable content is kept unchanged in a sibling file whose name adds .bad.
        assertEquals(broken, File(file.path + ".bad").readText())
    }

    private fun detail(list: RecyclerView, position: Int) =
        row(list, position).findViewById<TextView>(R.id.libraryEntryDetail).text.toString()

    private fun pick(position: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, position.toLong())
    }
}
