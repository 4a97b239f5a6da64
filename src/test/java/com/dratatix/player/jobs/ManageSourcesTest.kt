/*
 * Seeds two sources, the Xtream Panel and an M3U list named Lista, and drives SourcesActivity's
 * row menu. Every row click opens a list dialog, and choose picks an item by its label. Row 0 is
 * made active and moved below the other source. The source then at row 0 is deleted after
 * confirming, and SourcesStore's names and order are checked after each step.
 */
package com.dratatix.player.jobs

import android.content.DialogInterface
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dratatix.player.R
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.SourcesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 4: manage sources in SourcesActivity: set active, move, delete. */
class ManageSourcesTest : JobTestBase() {

    /** Picks [label] in the latest list dialog. */
    private fun choose(label: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Items are matched by label rather than index, so menu order does not matter. first
        // throws if no item matches.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // A view built by the adapter for that index is passed to the item click along with the
        // position.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    private fun names() = SourcesStore.all(context).map { it.name }

    @Test
    fun setActiveMoveAndDelete() {
        xtreamSource()
        val url = "$panelUrl/get.php?username=${PanelStub.USER}&password=${PanelStub.PASS}"
        // This source is added second, so Panel is row 0 and Lista is row 1.
        SourcesStore.addM3u(context, "Lista", url, emptyList(), false)
        val screen = launch(SourcesActivity::class.java)
        val rows = screen.findViewById<LinearLayout>(R.id.simpleContainer)
        fun row(i: Int) = rows.getChildAt(i) as TextView

        row(0).performClick()
        choose(screen.getString(R.string.sources_set_active))
        assertEquals("Panel", SourcesStore.active(context)?.name)
        assertTrue(row(0).text.endsWith(screen.getString(R.string.sources_active)))

        row(0).performClick()
        choose(screen.getString(R.string.sources_move_down))
        assertEquals(listOf("Lista", "Panel"), names())
        assertTrue(row(1).text.startsWith("Panel"))

        // After the move Lista is row 0, so Lista is the source that gets deleted.
        row(0).performClick()
        choose(screen.getString(R.string.action_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirmed delete is applied through posted work, so the looper is idled before the
        // store is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Panel"), names())
        // The remaining source and the "add source" row.
        assertEquals(2, rows.childCount)
    }
}
