/*
 * Checks the phone guide screen in two ways. The first test reaches it from the live screen and
 * works on the first channel row: a tap plays it, the archive tag gives catch-up, and a long press
 * records. Each action is checked through the intent or service it starts. The second test builds
 * the activity by hand so it can move the time window forward before start and resume. It then
 * waits for every row to show a programme, idles the looper and pans back, checking that the
 * earlier window fills again. Both tests read row text through text and programme.
 */
package com.dratatix.player.jobs

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.service.RecordingService
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.PhoneGuideActivity
import com.dratatix.player.ui.PhoneLiveActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 26: the phone guide, its rows and timeline, play, catch-up and record. */
class PhoneGuideTest : JobTestBase() {

    @Test
    fun guideRowsPlayArchiveAndRecord() {
        xtreamSource(DeviceMode.PHONE)
        val live = launch(PhoneLiveActivity::class.java)
        live.findViewById<View>(R.id.headerGuide).performClick()
        val guide = follow(live) as PhoneGuideActivity
        val rows = guide.findViewById<RecyclerView>(R.id.phoneGuideRecycler)
        // The first row's programme field must hold text, not just the row exist, before any row
        // is read.
        settle { rows.getChildAt(0)?.let { text(it, R.id.guideChannelProgram) }?.isNotEmpty() == true }
        // Six rows is the number of channels the guide lists for this source.
        assertEquals(6, rows.adapter!!.itemCount)
        val first = rows.getChildAt(0)
        assertEquals("World News", text(first, R.id.guideChannelName))
        // Any of three titles passes, because the programme on air depends on the current time.
        assertTrue(text(first, R.id.guideChannelProgram) in listOf("Morning Report", "Noticias de la Mañana", "Business Today"))

        // A tap plays the channel live, until the programme on air ends.
        first.performClick()
        val play = shadowOf(guide).nextStartedActivity
        assertEquals("$panelUrl/live/${PanelStub.USER}/${PanelStub.PASS}/101.ts", play.getStringExtra("player_url"))
        // The stop time must lie after now. A missing extra defaults to 0, which fails this check.
        assertTrue(play.getLongExtra("player_program_stop_ms", 0) > System.currentTimeMillis())

        // The catch-up tag lists past programmes; one plays through the timeshift URL.
        first.findViewById<View>(R.id.guideChannelArchive).performClick()
        val past = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.archiveDialogList)
        settle { past.childCount > 0 }
        past.getChildAt(0).performClick()
        // Only the timeshift prefix of the catch-up URL is checked.
        assertTrue(shadowOf(guide).nextStartedActivity.getStringExtra("player_url")!!.startsWith("$panelUrl/timeshift/"))

        // A long press offers recording; "Record now" starts the recording service.
        first.performLongClick()
        val actions = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the long-press list must be Record now. Item 0 is not checked.
        assertEquals(guide.getString(R.string.record_now), actions.listView.adapter.getItem(1))
        actions.listView.performItemClick(null, 1, 1)
        assertEquals(guide.getString(R.string.record_started), ShadowToast.getTextOfLatestToast())
        // The started service is read from the application's shadow, not the activity's.
        assertEquals(RecordingService::class.java.name, shadowOf(guide.application).nextStartedService.component!!.className)
    }

    @Test
    fun rowsOfAWindowLeftWhileQueuedLoadOnReturn() {
        xtreamSource(DeviceMode.PHONE)
        // The window moves on while the screen is still starting, its rows' fetches queued.
        val controller = Robolectric.buildActivity(PhoneGuideActivity::class.java).create()
        val guide = controller.get()
        val rows = guide.findViewById<RecyclerView>(R.id.phoneGuideRecycler)
        // The adapter must be attached before the Next button is pressed.
        waitUntil { rows.adapter != null }
        guide.findViewById<View>(R.id.guideNextButton).performClick()
        // Only now does the screen start and resume, so the queued fetches run for a window
        // already left.
        controller.start().resume().visible()
        // Every one of the six rows, not just the first, must show a programme.
        settle { (0 until 6).all { programme(rows, it).isNotEmpty() } }
        // Every fetch has run when the user pans back.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            Thread.sleep(20)
        }
        // Panning back must refill every row. Rows whose fetch ran while the window was elsewhere
        // must not stay empty.
        guide.findViewById<View>(R.id.guidePrevButton).performClick()
        settle { (0 until 6).all { programme(rows, it).isNotEmpty() } }
        // The controller built here is torn down explicitly.
        controller.pause().stop().destroy()
    }

    /**
     * Programme text of the row at the given adapter position.
     */
    private fun programme(rows: RecyclerView, position: Int) = text(row(rows, position), R.id.guideChannelProgram)

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
}
