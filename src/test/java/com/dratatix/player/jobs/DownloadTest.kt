/*
 * Covers downloads in three stages. An episode long press meets the premium gate. An enqueue
 * through DownloadActions runs a full fetch. Then library actions act on entries placed directly
 * in MediaLibrary. The framework never runs the service here: each recorded service intent goes to
 * runService, which builds DownloadService and delivers one start command, so every action that
 * starts the service needs its own runService call. The second test checks that a pause request
 * with nothing downloading still enters the foreground before it stops itself.
 */
package com.dratatix.player.jobs

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.service.DownloadService
import com.dratatix.player.ui.DownloadActions
import com.dratatix.player.ui.LibraryActivity
import com.dratatix.player.ui.PremiumActivity
import com.dratatix.player.ui.SeriesDetailActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 14 and issue 9 (a): an episode long-pressed meets the premium gate; an episode file fetched to the library; a queued one paused and resumed; a retry without source. */
class DownloadTest : JobTestBase() {

    @Test
    fun episodeIsFetchedToTheLibraryAndAQueuedOneIsPausedAndResumed() {
        xtreamSource()
        // Long-pressing an episode asks for premium first, which the licence refuses.
        val series = launch(SeriesDetailActivity::class.java, SeriesDetailActivity.intent(context, 2001L))
        val episodes = series.findViewById<RecyclerView>(R.id.episodesRecycler)
        waitUntil { episodes.adapter != null }
        row(episodes, 1).performLongClick()
        assertEquals("Movies and series need Premium", ShadowToast.getTextOfLatestToast())
        assertEquals(PremiumActivity::class.java.name, shadowOf(series).nextStartedActivity.component!!.className)

        // The panel serves whole 188-byte TS packets: 262,072 bytes per file.
        val storm = "$panelUrl/series/demo/demo1234/20012.mkv"
        assertEquals(DownloadActions.Outcome.Started,
            DownloadActions.enqueue(context, "episode:2001:20012", "Harbor Town — E2", "Storm", "series", storm))
        runService(shadowOf(series).nextStartedService)
        waitUntil { MediaLibrary.findByRefKey(context, "episode:2001:20012")?.state == LibraryEntry.State.READY }
        // 262,072 bytes is 1,394 packets of 188 bytes; the finished play file's length shows the
        // whole file was fetched.
        assertEquals(262_072L, File(MediaLibrary.findByRefKey(context, "episode:2001:20012")!!.playPath).length())

        // Pilot waits in the queue with a part fetched; it is paused, then resumed from that part.
        val part = File(MediaLibrary.downloadsDir(context), "pilot.part").apply { writeBytes(ByteArray(100_000)) }
        MediaLibrary.put(context, LibraryEntry("pilot", LibraryEntry.Kind.DOWNLOAD, "Harbor Town — E1",
            state = LibraryEntry.State.QUEUED, createdAtMs = System.currentTimeMillis(), sizeBytes = 100_000,
            sourceUrl = "$panelUrl/series/demo/demo1234/20011.mkv", workPath = part.absolutePath))
        // This failed entry has no sourceUrl, which the retry below reports as an unavailable
        // source.
        MediaLibrary.put(context, LibraryEntry("gone", LibraryEntry.Kind.DOWNLOAD, "Old movie",
            state = LibraryEntry.State.FAILED, createdAtMs = System.currentTimeMillis()))
        val library = launch(LibraryActivity::class.java, DownloadActions.libraryIntent(context))
        val list = library.findViewById<RecyclerView>(R.id.libraryList)
        // 262,072 / 1024 is about 255.9, so row 1's detail ends with the finished episode's size
        // after its last " · ".
        assertEquals("255.9 KB", detail(list, 1).substringAfterLast(" · "))
        // Row 2 is the queued pilot entry and row 3 the failed one, as the state and retry checks
        // below confirm.
        row(list, 2).performClick()
        pick(0) // Pause
        runService(shadowOf(library).nextStartedService)
        // Runs main-looper work posted up to two seconds ahead, so the paused state reaches the
        // row before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Paused", row(list, 2).findViewById<TextView>(R.id.libraryEntryState).text.toString())
        row(list, 2).performClick()
        pick(0) // Resume
        runService(shadowOf(library).nextStartedService)
        waitUntil { MediaLibrary.get(context, "pilot")?.state == LibraryEntry.State.READY }
        assertEquals(262_072L, File(MediaLibrary.get(context, "pilot")!!.playPath).length())
        row(list, 3).performClick()
        pick(0) // Retry a download whose source is unknown
        assertEquals("The source of this download is no longer available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPauseStartedInTheForegroundWithNoDownloadRunningEntersItBeforeStopping() {
        // start only records the intent here; the service is then built from that recorded intent,
        // with no download queued.
        DownloadService.start(context, DownloadService.intentPause(context, "pilot"))
        val service = Robolectric.buildService(DownloadService::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        // A nonzero notification id shows the service entered the foreground; the two flags show
        // it then left it and stopped itself.
        assertTrue(shadow.lastForegroundNotificationId != 0 && shadow.isForegroundStopped && shadow.isStoppedBySelf)
    }

    private fun runService(intent: Intent) {
        // A fresh service instance per intent, given a single start command with start id 1.
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }

    private fun detail(list: RecyclerView, position: Int) =
        row(list, position).findViewById<TextView>(R.id.libraryEntryDetail).text.toString()

    private fun pick(position: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, position.toLong())
    }
}
