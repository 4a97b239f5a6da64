/*
 * Manages XMLTV guide sources on EpgSourcesActivity through its dialogs, then opens the TV guide
 * to show a programme from the remaining source. The screen's rows are plain TextViews with the
 * add entry last. Each click opens an AlertDialog, which dialog() fetches, fields() scans for
 * inputs, and choose() or confirm() answers. airingNow works out from the stub catalogue which
 * programme airs at the current time, so the guide assertion holds whatever the clock shows.
 */
package com.dratatix.player.jobs

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dratatix.player.R
import com.dratatix.player.data.EpgSourcesStore
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.EpgSourcesActivity
import com.dratatix.player.ui.TvGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 30: EPG sources: add, move, delete XMLTV URLs; the guide then shows their programmes. */
class EpgSourcesTest : JobTestBase() {

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Walks the view tree depth-first and collects EditTexts in layout order; the destructuring
     * below relies on the name field coming before the URL field.
     */
    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Presses the latest dialog's positive button; its handler runs on the main looper. */
    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun choose(label: String) {
        val list = dialog().listView
        // first throws NoSuchElementException if no list item's text equals the label.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // Passes a view built by the adapter for that index as the clicked view.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    /** The programme of the channel's catalogue cycle (laid from epoch 0) airing now. */
    private fun airingNow(channel: Int): String {
        val programmes = PanelStub.CATALOG.getJSONArray("live").getJSONObject(channel).getJSONArray("programmes")
        // Cycle length in seconds; for example, programmes of 30 and 90 minutes give 7,200.
        val cycle = (0 until programmes.length()).sumOf { programmes.getJSONObject(it).getLong("minutes") * 60 }
        // Offset into the cycle: with a 7,200-second cycle, 10,000 seconds since epoch gives
        // 2,800; subtracting 1,800 leaves 1,000, then subtracting 5,400 drops below zero, so the
        // second title is returned.
        var at = System.currentTimeMillis() / 1000 % cycle
        for (i in 0 until programmes.length()) {
            at -= programmes.getJSONObject(i).getLong("minutes") * 60
            if (at < 0) return programmes.getJSONObject(i).getString("title")
        }
        // With positive lengths the loop always returns, since the offset is below the cycle; an
        // empty programme list fails earlier, because % by zero throws ArithmeticException.
        error("no programme")
    }

    @Test
    fun addMoveDeleteThenGuideShowsTheSourceProgrammes() {
        firstRunDone()
        val credentials = "username=${PanelStub.USER}&password=${PanelStub.PASS}"
        // A plain M3U names no guide of its own.
        SourcesStore.addM3u(context, "Lista", "$panelUrl/get.php?$credentials", emptyList(), false)
        val screen = launch(EpgSourcesActivity::class.java)
        val rows = screen.findViewById<LinearLayout>(R.id.simpleContainer)
        fun row(i: Int) = rows.getChildAt(i) as TextView
        val guideUrl = "$panelUrl/xmltv.php?$credentials"
        for ((name, url) in listOf("Panel guide" to guideUrl, "Spare" to "$panelUrl/spare.xml")) {
            // The last row is the add entry, and it stays last as sources are added.
            row(rows.childCount - 1).performClick()
            val (nameField, urlField) = fields(dialog().window!!.decorView)
            nameField.setText(name)
            urlField.setText(url)
            confirm()
        }
        // After the two adds, row 1 is Spare; moving it up puts it first.
        row(1).performClick()
        choose(screen.getString(R.string.sources_move_up))
        assertEquals(listOf("Spare", "Panel guide"), EpgSourcesStore.all(context).map { it.name })
        row(0).performClick()
        choose(screen.getString(R.string.action_delete))
        // Delete asks for confirmation, which the positive button gives.
        confirm()
        assertEquals(listOf(guideUrl), EpgSourcesStore.all(context).map { it.url })
        assertEquals("Panel guide\n$guideUrl\n${screen.getString(R.string.epg_priority, 1)} · " +
            screen.getString(R.string.epg_offset_value, 0), row(0).text.toString())

        val guide = launch(TvGuideActivity::class.java)
        val title = guide.findViewById<TextView>(R.id.previewProgramTitle)
        // The guide loads asynchronously; the title has to reach channel 0's programme airing now.
        waitUntil { title.text.toString() == airingNow(0) }
        assertEquals("World News", guide.findViewById<TextView>(R.id.previewChannelName).text.toString())
    }
}
