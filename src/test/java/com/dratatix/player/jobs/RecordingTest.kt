package com.dratatix.player.jobs

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.data.RecordingScheduler
import com.dratatix.player.service.RecordingService
import com.dratatix.player.ui.LibraryActivity
import com.dratatix.player.ui.RecordActions
import com.dratatix.player.ui.TvGuideActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 12: record a channel now into a file the library lists; schedule a programme and cancel it. */
class RecordingTest : JobTestBase() {

    @Test
    fun recordNowWritesTheStreamAndAProgrammeIsScheduledThenCancelled() {
        xtreamSource()
        val guide = launch(TvGuideActivity::class.java)
        val rows = guide.findViewById<RecyclerView>(R.id.guideRecycler)
        waitUntil { rows.adapter?.itemCount == 6 }
        row(rows, 0).performLongClick()
        pick(1) // World News: "Record now"
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast())
        val id = MediaLibrary.all(context).single().id
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(guide).nextStartedService)
            .create().startCommand(0, 1)
        waitUntil { MediaLibrary.get(context, id)!!.playPath.let { it.isNotBlank() && File(it).length() > 0 } }
        RecordActions.stop(guide, id)
        service.withIntent(shadowOf(guide).nextStartedService).startCommand(0, 2)
        waitUntil { MediaLibrary.get(context, id)!!.state == LibraryEntry.State.READY }
        val recording = MediaLibrary.get(context, id)!!
        assertEquals(File(recording.playPath).length(), recording.sizeBytes)
        val library = launch(LibraryActivity::class.java).findViewById<RecyclerView>(R.id.libraryList)
        assertEquals(2, library.adapter!!.itemCount)
        assertEquals("Ready", row(library, 1).findViewById<TextView>(R.id.libraryEntryState).text.toString())

        // The next programme is scheduled; picking it again cancels the schedule.
        row(rows, 0).performLongClick()
        pick(2)
        val picker = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.archiveDialogList)
        waitUntil { (picker.adapter?.itemCount ?: 0) > 1 }
        val next = row(picker, 1)
        next.performClick()
        assertEquals("Recording scheduled", ShadowToast.getTextOfLatestToast())
        val titles = listOf("Morning Report", "Noticias de la Mañana", "Business Today")
        val hour = (System.currentTimeMillis() / 1000 % 10_800 / 3_600).toInt()
        assertEquals(titles[(hour + 1) % 3], RecordingScheduler.all(context).single().programTitle)
        next.performClick()
        assertEquals("Recording cancelled", ShadowToast.getTextOfLatestToast())
        assertTrue(RecordingScheduler.all(context).isEmpty())
    }

    private fun pick(position: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, position.toLong())
    }
}
