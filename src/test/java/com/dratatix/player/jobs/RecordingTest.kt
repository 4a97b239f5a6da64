/*
 * Exercises recording end to end under Robolectric. In the first test, the guide's long-press menu
 * starts a recording. The test then hands the activity's started intents to RecordingService by
 * hand, waits for bytes on disk, stops the recording and checks the finished library entry. It
 * then schedules the next programme and cancels it. The second test feeds GrabEngine a two-segment
 * playlist from MockWebServer in which segment 1 breaks off on its first request, and checks that
 * each segment lands in the output exactly once. Both tests rely on JobTestBase helpers such as
 * xtreamSource, launch, waitUntil and row.
 */
package com.dratatix.player.jobs

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.GrabEngine
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.data.RecordingScheduler
import com.dratatix.player.service.RecordingService
import com.dratatix.player.ui.LibraryActivity
import com.dratatix.player.ui.RecordActions
import com.dratatix.player.ui.TvGuideActivity
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertArrayEquals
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
        // The guide loads asynchronously, so the test polls until all six channel rows are bound
        // before touching row 0.
        waitUntil { rows.adapter?.itemCount == 6 }
        row(rows, 0).performLongClick()
        pick(1) // World News: "Record now"
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast())
        // single() fails unless "Record now" created exactly one library entry; its id is then
        // used to poll that entry.
        val id = MediaLibrary.all(context).single().id
        // Robolectric does not run started services on its own, so nextStartedService pops the
        // intent the guide sent and startCommand delivers it with start id 1.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(guide).nextStartedService)
            .create().startCommand(0, 1)
        // A non-blank path whose file is non-empty shows the grab has begun writing, so stopping
        // now still leaves real bytes to check.
        waitUntil { MediaLibrary.get(context, id)!!.playPath.let { it.isNotBlank() && File(it).length() > 0 } }
        RecordActions.stop(guide, id)
        // The stop call starts another intent, which goes to the same service instance as start id
        // 2 so the running recording sees it.
        service.withIntent(shadowOf(guide).nextStartedService).startCommand(0, 2)
        waitUntil { MediaLibrary.get(context, id)!!.state == LibraryEntry.State.READY }
        val recording = MediaLibrary.get(context, id)!!
        // Once the entry is READY, the stored size must equal the actual file length.
        assertEquals(File(recording.playPath).length(), recording.sizeBytes)
        val library = launch(LibraryActivity::class.java).findViewById<RecyclerView>(R.id.libraryList)
        assertEquals(2, library.adapter!!.itemCount)
        assertEquals("Ready", row(library, 1).findViewById<TextView>(R.id.libraryEntryState).text.toString())

        // The next programme is scheduled; picking it again cancels the schedule.
        row(rows, 0).performLongClick()
        // Menu position 2 opens a dialog listing programmes, and its RecyclerView is found inside
        // the latest dialog.
        pick(2)
        val picker = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.archiveDialogList)
        // The wait is for more than one row because row 1 is the one clicked.
        waitUntil { (picker.adapter?.itemCount ?: 0) > 1 }
        val next = row(picker, 1)
        next.performClick()
        assertEquals("Recording scheduled", ShadowToast.getTextOfLatestToast())
        val titles = listOf("Morning Report", "Noticias de la Mañana", "Business Today")
        // This is the index of the current hour within a 10,800-second cycle. For example, 7,300 s
        // since the epoch gives 7300 % 10800 = 7300, then / 3600 = 2, so the next programme is
        // titles[(2 + 1) % 3], "Morning Report".
        val hour = (System.currentTimeMillis() / 1000 % 10_800 / 3_600).toInt()
        assertEquals(titles[(hour + 1) % 3], RecordingScheduler.all(context).single().programTitle)
        // Clicking the same programme a second time toggles the schedule off.
        next.performClick()
        assertEquals("Recording cancelled", ShadowToast.getTextOfLatestToast())
        assertTrue(RecordingScheduler.all(context).isEmpty())
    }

    @Test
    fun aSegmentBrokenOffMidwayIsWrittenOnceByItsRetry(): Unit = runBlocking {
        // The segments are 75,200 and 56,400 bytes, filled with 1s and 2s, so the output shows
        // which segment each byte came from.
        val first = ByteArray(188 * 400) { 1 }
        val second = ByteArray(188 * 300) { 2 }
        // This counts requests for 1.ts. The dispatcher runs on the server's thread, and the count
        // is read only after shutdown.
        var firstTries = 0
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/rec.m3u8" -> MockResponse().setBody(
                    "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\n1.ts\n#EXTINF:2,\n2.ts\n#EXT-X-ENDLIST\n")
                // The first answer for segment 1 breaks off halfway through its bytes.
                "/1.ts" -> MockResponse().setBody(Buffer().write(first)).apply {
                    // The post-increment means only the first request (count 0) gets the mid-body
                    // disconnect; the retry receives the full body.
                    if (firstTries++ == 0) socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
                }
                else -> MockResponse().setBody(Buffer().write(second))
            }
        }
        // Port 0 lets the system pick a free port on the loopback address, and server.url builds
        // the matching address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val out = File(context.cacheDir, "rec.ts")
        val result = GrabEngine().record(server.url("/rec.m3u8").toString(), out, Long.MAX_VALUE,
            object : GrabEngine.Control {
                override fun shouldStop() = false
                override fun onBytes(totalBytes: Long) = true
            })
        // The server is shut down before the asserts so a failing assertion does not leave it
        // running.
        server.shutdown()
        // Two requests for 1.ts prove the broken response was retried exactly once.
        assertEquals(2, firstTries)
        assertEquals(GrabEngine.Result.Completed((first.size + second.size).toLong()), result)
        // The exact concatenation shows no partial bytes from the broken first attempt were left
        // in the file.
        assertArrayEquals(first + second, out.readBytes())
    }

    /**
     * Clicks a row of the latest AlertDialog's list by position, as a user picking a menu item
     * would.
     */
    private fun pick(position: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, position.toLong())
    }
}
