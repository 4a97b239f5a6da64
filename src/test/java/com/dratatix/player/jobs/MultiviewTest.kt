/*
 * Fills MultiviewActivity's grid with four channels. The first empty panel's parent is clicked
 * until the channel picker dialog appears, and the add button opens the picker for each further
 * panel. Each panel's PlayerView is found by walking the view tree. Its player's media URI and
 * volume show which channel it plays and that only the selected first panel has sound. A fifth add
 * is refused, full screen hands the selected URL to PlayerActivity, and coming back resumes all
 * four players.
 */
package com.dratatix.player.jobs

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.ui.MultiviewActivity
import com.dratatix.player.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 22: up to 4 live panels, each playing its channel's URL; only the selected one has sound. */
class MultiviewTest : JobTestBase() {

    @Test
    fun fourPanelsPlayTheirChannelsAndAFifthIsRefused() {
        xtreamSource()
        val multiview = launch(MultiviewActivity::class.java)
        val grid = multiview.findViewById<ViewGroup>(R.id.multiviewGrid)
        // The first empty panel opens the channel picker once the channels are loaded.
        waitUntil { (panels(grid)[0].parent as View).performClick(); pickerShown() }
        pick(0)
        // Picker positions 1 to 3 go to panels 2 to 4, giving channels 102, 201 and 202 after 101.
        repeat(3) { i ->
            multiview.findViewById<View>(R.id.multiviewAddButton).performClick()
            pick(i + 1)
        }
        val players = panels(grid).map { it.player!! }
        assertEquals(
            listOf(101, 102, 201, 202).map { "$panelUrl/live/demo/demo1234/$it.ts" },
            players.map { it.currentMediaItem!!.localConfiguration!!.uri.toString() },
        )
        // A volume of 1 marks the selected panel, which has sound; 0 marks the muted ones.
        assertEquals(listOf(1f, 0f, 0f, 0f), players.map { it.volume })

        // A fifth panel is refused with the screen's message.
        multiview.findViewById<View>(R.id.multiviewAddButton).performClick()
        assertEquals(multiview.getString(R.string.multiview_max), ShadowToast.getTextOfLatestToast())
        // Full screen plays the selected panel.
        multiview.findViewById<View>(R.id.multiviewFullscreenButton).performClick()
        val full = shadowOf(multiview).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, full.component!!.className)
        assertEquals("$panelUrl/live/demo/demo1234/101.ts", full.getStringExtra("player_url"))
        // Back from full screen, every panel plays again.
        comeBack(multiview)
        // These are the player objects captured before leaving, so the check shows those same
        // players playing again.
        assertEquals(listOf(true, true, true, true), players.map { it.playWhenReady })
    }

    /**
     * Reads false while no dialog has been shown yet.
     */
    private fun pickerShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    /** Picks channel [position] in the open picker. */
    private fun pick(position: Int) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // single() requires the picker's view tree to hold exactly one RecyclerView.
        val list = find(dialog.window!!.decorView, RecyclerView::class.java).single()
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        // Binding a new holder attaches that position's click listener without the list being laid
        // out.
        adapter.bindViewHolder(holder, position)
        holder.itemView.performClick()
    }

    private fun panels(grid: ViewGroup): List<PlayerView> = find(grid, PlayerView::class.java)

    /**
     * The walk is depth-first and stops at a match, so a view of the same class nested inside a
     * match is not returned.
     */
    private fun <T : View> find(root: View, cls: Class<T>): List<T> = when {
        cls.isInstance(root) -> listOf(cls.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it), cls) }
        else -> emptyList()
    }
}
