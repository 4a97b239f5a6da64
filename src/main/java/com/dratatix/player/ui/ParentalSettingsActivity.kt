/*
 * Shows the parental-control settings screen. It asks for the PIN first when one is set and the
 * store is not unlocked, and it closes the activity if that check fails. build() redraws every row
 * from ParentalStore state, and each action that changes the PIN or the start-up toggle calls
 * build() again so the rows and labels stay current. Without a PIN, the screen offers to set one,
 * either directly or after confirming the default PIN. With a PIN, it offers to change the PIN,
 * block sections and categories, toggle the start-up prompt, and remove the PIN. Creating or
 * changing a PIN appends a line to FsDiagnostics.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.ParentalStore
import kotlinx.coroutines.launch

/**
 * Ayarlar → Ebeveyn denetimi.
 *
 * - PIN varsa ve kilit açık değilse ekran açılmadan önce PIN sorulur.
 * - Korumayı kaldırmak için mevcut PIN gerekir.
 */
class ParentalSettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before build() runs, and every later build() and category message
     * writes to this same screen.
     */
    private lateinit var screen: SimpleListScreen

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(createLanguageContext(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        screen = SimpleListScreen(this, R.string.settings_parental, R.string.parental_note)
        // The prompt appears only when a PIN exists and the store is still locked. A failed or
        // cancelled prompt calls finish(), so the rows are never built.
        if (ParentalStore.hasPin(this) && !ParentalStore.isUnlocked(this)) {
            ParentalGate.promptPin(this, "settings") { ok -> if (ok) build() else finish() }
        } else {
            build()
        }
    }

    private fun build() {
        // Rows are cleared first because build() runs again after every change, and the rows would
        // otherwise pile up.
        screen.clearRows()
        if (!ParentalStore.hasPin(this)) {
            // Henüz PIN belirlenmemiş — varsayılan PIN durumunu göster.
            // One message view: the status and the adult note share it.
            screen.message(getString(R.string.parental_status_default) + "\n" + getString(R.string.parental_adult_note))
            screen.row(getString(R.string.parental_change_default_pin)) { changeDefaultPin() }
            screen.row(getString(R.string.parental_create_pin)) { createPin() }
            screen.focusFirst()
            return
        }
        screen.message(getString(R.string.parental_status_on) + "\n" + getString(R.string.parental_adult_note))
        screen.row(getString(R.string.parental_change_pin)) { changePin() }
        screen.row(getString(R.string.parental_block_sections)) { chooseSections() }
        screen.row(getString(R.string.parental_block_categories)) { chooseCategories() }
        val atStart = ParentalStore.requireAtStart(this)
        // The label shows the current value as a check mark or a dash. A tap stores the opposite
        // value and rebuilds. For example, if atStart is true, the tap stores false and the row
        // redraws with "—".
        screen.row(getString(R.string.parental_require_start) + ": " + if (atStart) "✓" else "—") {
            ParentalStore.setRequireAtStart(this, !atStart); build()
        }
        screen.row(getString(R.string.parental_remove)) { removePin() }
        screen.focusFirst()
    }

    private fun pinField(hintRes: Int): EditText = EditText(this).apply {
        // Gives a numeric keypad with masked digits. The input length is not limited here; the
        // save handlers check it.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        setHint(getString(hintRes)); isSingleLine = true
    }

    private fun pinDialogView(vararg fields: EditText): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // View.setPadding takes raw pixel values, so this padding is not scaled for screen
            // density.
            setPadding(48, 16, 48, 8)
            fields.forEach { addView(it) }
        }

    /**
     * The current effective PIN is checked before the create dialog opens. If that check fails,
     * nothing happens.
     */
    private fun changeDefaultPin() {
        // Önce geçerli (varsayılan) PIN'i doğrula, sonra yeni PIN alanlarına geç.
        ParentalGate.promptEffectivePin(this, "settings") { ok -> if (ok) createPin() }
    }

    /**
     * result is the tag passed to FsLog ("set_first" or "changed"), and fromDefault records
     * whether the old PIN was the default one.
     */
    private fun emitPinChange(result: String, fromDefault: Boolean) {
        FsDiagnostics.append(this, FsLog.parentalPinChangeLine(result, fromDefault))
    }

    private fun createPin() {
        val newPin = pinField(R.string.parental_pin_hint)
        val confirm = pinField(R.string.parental_pin_confirm_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.parental_create_pin)
            .setView(pinDialogView(newPin, confirm))
            .setPositiveButton(R.string.action_save) { _, _ ->
                val pin = newPin.text?.toString().orEmpty()
                when {
                    // The length is checked before the confirmation match. A 3-digit PIN typed the
                    // same way twice therefore shows the too-short message. In either case the
                    // dialog closes and nothing is saved.
                    pin.length != 4 -> toast(R.string.parental_pin_short)
                    pin != confirm.text?.toString().orEmpty() -> toast(R.string.parental_pin_mismatch)
                    else -> {
                        // This is read before setPin so it describes the PIN being replaced. A
                        // default PIN gives the "set_first" tag; otherwise the tag is "changed".
                        val fromDefault = ParentalStore.usesDefaultPin(this)
                        ParentalStore.setPin(this, pin)
                        emitPinChange(if (fromDefault) "set_first" else "changed", fromDefault)
                        build()
                    }
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun changePin() {
        val current = pinField(R.string.parental_pin_hint)
        val newPin = pinField(R.string.parental_pin_new_hint)
        val confirm = pinField(R.string.parental_pin_confirm_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.parental_change_pin)
            .setView(pinDialogView(current, newPin, confirm))
            .setPositiveButton(R.string.action_save) { _, _ ->
                when {
                    // The current PIN is checked against the effective PIN first, so a wrong
                    // current PIN rejects the save whatever the new fields contain. A successful
                    // change here always logs fromDefault as false.
                    !ParentalStore.verifyEffectivePin(this, current.text?.toString().orEmpty()) -> toast(R.string.parental_pin_wrong)
                    newPin.text?.toString().orEmpty().length != 4 -> toast(R.string.parental_pin_short)
                    newPin.text?.toString().orEmpty() != confirm.text?.toString().orEmpty() -> toast(R.string.parental_pin_mismatch)
                    else -> { ParentalStore.setPin(this, newPin.text?.toString().orEmpty()); emitPinChange("changed", false); build() }
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun removePin() {
        // Clearing the PIN needs a successful PIN prompt. After clearing, build() falls back to
        // the no-PIN rows.
        ParentalGate.promptPin(this, "settings") { ok ->
            if (ok) { ParentalStore.clearPin(this); build() }
        }
    }

    private fun chooseSections() {
        // keys and labels match by index, so the "which" index from a checkbox tap selects the
        // stored key. Both lists must keep the same order and length.
        val keys = listOf("live", "movies", "series", "radio", "cameras")
        val labels = arrayOf(
            getString(R.string.nav_live), getString(R.string.nav_movies), getString(R.string.nav_series),
            getString(R.string.nav_radio), getString(R.string.nav_cameras)
        )
        // Taps edit this copy of the blocked set. Only Save writes it back, so Cancel discards the
        // taps.
        val selected = ParentalStore.blockedSections(this).toMutableSet()
        val checked = BooleanArray(keys.size) { keys[it] in selected }
        AlertDialog.Builder(this)
            .setTitle(R.string.parental_block_sections)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                if (isChecked) selected.add(keys[which]) else selected.remove(keys[which])
            }
            .setPositiveButton(R.string.action_save) { _, _ -> ParentalStore.setBlockedSections(this, selected) }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * Mevcut kategorilerden seçimli olarak gizleme.
     * Tüm bölümlerin kategori adları birleştirilip tekilleştirilerek gösterilir;
     * seçimler küçük harfli adlarla saklanır.
     */
    private fun chooseCategories() {
        // The catalog reads run in lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            // Any exception while reading the catalogs gives an empty list, which leads to the
            // empty-categories message below.
            val names = try {
                val all = Catalog.liveCategories(this@ParentalSettingsActivity) +
                    Catalog.vodCategories(this@ParentalSettingsActivity) +
                    Catalog.seriesCategories(this@ParentalSettingsActivity)
                // Duplicates are removed ignoring case, and the first spelling is kept. For
                // example, "News" and "news" become a single "News" entry. The list is then sorted
                // ignoring case.
                all.map { it.name }.filter { it.isNotBlank() }
                    .distinctBy { it.lowercase() }
                    .sortedBy { it.lowercase() }
            } catch (e: Exception) { emptyList() }

            if (names.isEmpty()) {
                // When there are no category names, a message is shown and no dialog opens.
                screen.message(getString(R.string.parental_categories_empty))
                return@launch
            }
            val selected = ParentalStore.blockedCategoryNames(this@ParentalSettingsActivity).toMutableSet()
            // Stored names are lowercase, so the display name is lowercased before the membership
            // check. The tap handler below stores the same lowercase key.
            val checked = BooleanArray(names.size) { names[it].lowercase() in selected }
            AlertDialog.Builder(this@ParentalSettingsActivity)
                .setTitle(R.string.parental_block_categories)
                .setMultiChoiceItems(names.toTypedArray(), checked) { _, which, isChecked ->
                    val key = names[which].lowercase()
                    if (isChecked) selected.add(key) else selected.remove(key)
                }
                .setPositiveButton(R.string.action_save) { _, _ ->
                    ParentalStore.setBlockedCategoryNames(this@ParentalSettingsActivity, selected)
                }
                .setNegativeButton(R.string.dialog_cancel, null)
                .show()
        }
    }

    /**
     * Shows a short toast from a string resource. The PIN dialogs use it for validation errors.
     */
    private fun toast(messageRes: Int) = Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
}
