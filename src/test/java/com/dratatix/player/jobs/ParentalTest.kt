/*
 * Drives parental control end to end on a phone setup: from the home header into settings, then
 * the parental screen, where each row opens a dialog that enterPins fills and confirms. The PIN is
 * created and changed, the Movies section is blocked and the start prompt is set, and the results
 * are checked through ParentalStore, which holds the state the screens share. ParentalStore.lock
 * returns the session to locked, so the start gate and the Movies gate ask again. Order matters:
 * enterPins always works on the latest dialog, so each dialog must be answered before the next row
 * is clicked.
 */
package com.dratatix.player.jobs

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.ui.ParentalSettingsActivity
import com.dratatix.player.ui.PhoneHomeActivity
import com.dratatix.player.ui.PhoneSectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 33: parental control, PIN set/change/remove, blocked sections, PIN at start, the gates. */
class ParentalTest : JobTestBase() {

    @Test
    fun pinBlocksSectionsAndTheGatesAskForIt() {
        xtreamSource(DeviceMode.PHONE)
        val home = launch(PhoneHomeActivity::class.java)
        home.findViewById<View>(R.id.headerSettings).performClick()
        val settings = follow(home)
        row(settings, R.id.settingsSections, "Parental control").performClick()
        // The cast fails the test if the Parental control row opened any other screen.
        val parental = follow(settings) as ParentalSettingsActivity
        assertTrue(parental.findViewById<TextView>(R.id.simpleMessage).text.startsWith("No PIN set"))
        row(parental, R.id.simpleContainer, "Create PIN").performClick()
        // Create asks for the PIN twice, and both fields get 4321, so the confirmation matches.
        enterPins("4321", "4321")
        row(parental, R.id.simpleContainer, "Change PIN").performClick()
        // The fields ask, in order, for the current PIN, the new one and its confirmation.
        assertEquals(listOf(R.string.parental_pin_hint, R.string.parental_pin_new_hint, R.string.parental_pin_confirm_hint)
            .map { parental.getString(it) }, editTexts(ShadowDialog.getLatestDialog().window!!.decorView).map { it.hint.toString() })
        // Current PIN 4321, then 2580 twice. Later checks accept only 2580, so the change must
        // have replaced the old PIN.
        enterPins("4321", "2580", "2580")
        row(parental, R.id.simpleContainer, "Block sections").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1) // Movies
        // With no PINs given, enterPins only presses the positive button and idles the looper,
        // which saves the marked section.
        enterPins() // Save
        // The later launch of the home screen expects a PIN prompt, which relies on this row
        // having been clicked.
        row(parental, R.id.simpleContainer, "Ask for PIN at start").performClick()
        // The blocked set holds the lower-case key movies, not the row's label.
        assertEquals(setOf("movies"), ParentalStore.blockedSections(context))
        assertTrue(ParentalStore.verifyPin(context, "2580"))

        // Half an hour later the session is locked again: the app start asks for the PIN.
        ParentalStore.lock(context)
        val start = launch(PhoneHomeActivity::class.java)
        enterPins("2580")
        // The right PIN leaves the home screen open; if the gate had closed it, isFinishing would
        // be true.
        assertFalse(start.isFinishing)
        // The Movies tab asks too; a wrong PIN gets its message and opens nothing.
        ParentalStore.lock(context)
        start.findViewById<View>(R.id.navMovies).performClick()
        // 1111 is wrong, so the expected results are a toast and no started activity.
        enterPins("1111")
        assertEquals(start.getString(R.string.parental_pin_wrong), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(start).nextStartedActivity)
        start.findViewById<View>(R.id.navMovies).performClick()
        // Retried with the correct PIN, the same tab starts PhoneSectionActivity.
        enterPins("2580")
        assertEquals(PhoneSectionActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)

        // parental is the screen opened earlier and is still used after other launches. Removing
        // the PIN needs only the current one.
        row(parental, R.id.simpleContainer, "Remove PIN").performClick()
        enterPins("2580")
        assertFalse(ParentalStore.hasPin(context))
    }

    /** Types [pins] into the PIN fields of the dialog on screen, in order, and presses its OK/Save (run from the looper). */
    private fun enterPins(vararg pins: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = editTexts(dialog.window!!.decorView)
        // Fields are filled by index, so more PINs than fields throws, and fewer PINs leave the
        // remaining fields as they are.
        pins.forEachIndexed { i, pin -> fields[i].setText(pin) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets queued main-thread work finish before the caller's next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects EditTexts depth-first in child order. The hint check on the Change PIN dialog
     * relies on this order matching the order of the fields on screen.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
