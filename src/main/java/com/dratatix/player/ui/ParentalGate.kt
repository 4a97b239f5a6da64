/*
 * Guards app start, blocked sections and adult playback behind a PIN dialog, then calls either the
 * allowed or the denied callback. Each ensure method first checks ParentalStore and calls
 * onAllowed at once when nothing blocks. Otherwise it goes through promptPin or promptEffectivePin
 * into showPinDialog, which builds the dialog, checks the entry and, on success, calls
 * markUnlocked so later checks may pass without asking. Adult attempts are logged by
 * ensureAdultPlayback, while each PIN outcome is logged once by the dialog itself.
 */
package com.dratatix.player.ui

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dratatix.player.R
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.ParentalStore

/**
 * PIN gate for blocked sections, app start and adult playback; attempts and
 * PIN outcomes are written to the diagnostics log.
 */
object ParentalGate {
    /**
     * These attempt results and PIN outcomes appear only as text in log lines; no logic in this
     * object branches on them.
     */
    private const val RESULT_PROMPT = "prompt"
    private const val RESULT_ALLOWED_UNLOCKED = "allowed_unlocked"
    private const val RESULT_BLOCKED = "blocked"
    private const val RESULT_DENIED = "denied"
    private const val PIN_ACCEPTED = "accepted"
    private const val PIN_REJECTED = "rejected"
    private const val PIN_CANCELLED = "cancelled"

    /**
     * Kind, trigger and surface values are passed through to the log lines; only the surface also
     * picks the PIN context tag.
     */
    const val KIND_LIVE = "live"
    const val KIND_VOD = "vod"
    const val KIND_SERIES = "series"

    const val TRIGGER_PLAYBACK = "playback"
    const val TRIGGER_CATEGORY = "category"

    const val SURFACE_DETAIL = "detail"
    const val SURFACE_BROWSE = "browse"
    const val SURFACE_PREVIEW = "preview"
    const val SURFACE_MULTIVIEW = "multiview"
    const val SURFACE_FULL = "full"

    const val CONTEXT_APPSTART = "appstart"
    const val CONTEXT_SECTION = "section"
    const val CONTEXT_SETTINGS = "settings"
    const val CONTEXT_ADULT = "adult"

    fun ensureSection(
        activity: AppCompatActivity,
        section: String,
        onDenied: () -> Unit = {},
        onAllowed: () -> Unit,
    ) {
        // The dialog appears only when the section is blocked and the store is not yet unlocked;
        // in every other case the caller passes with no dialog and no log line.
        if (!ParentalStore.isSectionBlocked(activity, section) || ParentalStore.isUnlocked(activity)) {
            onAllowed()
            return
        }
        // This checks the device PIN, and both a wrong PIN and a cancel call onDenied.
        promptPin(activity, CONTEXT_SECTION) { ok -> if (ok) onAllowed() else onDenied() }
    }

    fun ensureAppStart(
        activity: AppCompatActivity,
        onDenied: () -> Unit,
        onAllowed: () -> Unit,
    ) {
        // This follows the section pattern, keyed on the start-up requirement instead of a section
        // name.
        if (!ParentalStore.requireAtStart(activity) || ParentalStore.isUnlocked(activity)) {
            onAllowed()
            return
        }
        promptPin(activity, CONTEXT_APPSTART) { ok -> if (ok) onAllowed() else onDenied() }
    }

    /**
     * Lets adult playback through at once when adult content is unlocked;
     * otherwise asks for the effective PIN. Each attempt is logged.
     */
    fun ensureAdultPlayback(
        activity: AppCompatActivity,
        kind: String,
        surface: String = SURFACE_FULL,
        trigger: String = TRIGGER_PLAYBACK,
        onDenied: () -> Unit = {},
        onAllowed: () -> Unit,
    ) {
        if (ParentalStore.isAdultUnlocked(activity)) {
            FsDiagnostics.append(activity, FsLog.parentalAttemptLine(kind, RESULT_ALLOWED_UNLOCKED, surface, trigger))
            onAllowed()
            return
        }
        FsDiagnostics.append(activity, FsLog.parentalAttemptLine(kind, RESULT_PROMPT, surface, trigger))
        // An accepted PIN adds no attempt line here, because only showPinDialog's PIN line records
        // it; only denial gets a second attempt line.
        promptEffectivePin(activity, adultContextFor(surface)) { ok ->
            if (ok) {
                onAllowed()
            } else {
                FsDiagnostics.append(activity, FsLog.parentalAttemptLine(kind, RESULT_DENIED, surface, trigger))
                onDenied()
            }
        }
    }

    /** Records a blocked adult attempt in the diagnostics log. */
    fun logAdultBlocked(
        activity: AppCompatActivity,
        kind: String,
        surface: String,
        trigger: String = TRIGGER_PLAYBACK,
    ) {
        FsDiagnostics.append(activity, FsLog.parentalAttemptLine(kind, RESULT_BLOCKED, surface, trigger))
    }

    /**
     * SURFACE_FULL maps to "adult", and SURFACE_PREVIEW maps to "adult_preview". Any other string,
     * including an unknown one, is appended unchanged.
     */
    private fun adultContextFor(surface: String): String = when (surface) {
        SURFACE_FULL -> CONTEXT_ADULT
        else -> "${CONTEXT_ADULT}_$surface"
    }

    /**
     * This overload uses the section context tag.
     */
    fun promptPin(activity: AppCompatActivity, onResult: (Boolean) -> Unit) {
        promptPin(activity, CONTEXT_SECTION, onResult)
    }

    fun promptPin(activity: AppCompatActivity, contextTag: String, onResult: (Boolean) -> Unit) {
        // With requireDevicePin true, the entry is checked with verifyPin rather than
        // verifyEffectivePin.
        showPinDialog(activity, contextTag, requireDevicePin = true, onResult)
    }

    /** Like [promptPin], but checks the entered PIN with [ParentalStore.verifyEffectivePin]. */
    fun promptEffectivePin(activity: AppCompatActivity, contextTag: String, onResult: (Boolean) -> Unit) {
        showPinDialog(activity, contextTag, requireDevicePin = false, onResult)
    }

    private fun showPinDialog(
        activity: AppCompatActivity,
        contextTag: String,
        requireDevicePin: Boolean,
        onResult: (Boolean) -> Unit,
    ) {
        val input = EditText(activity).apply {
            // This shows a numeric keypad and masks the typed digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = activity.getString(R.string.parental_pin_hint)
            setSingleLine(true)
        }
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not density-scaled.
            setPadding(48, 24, 48, 8)
            addView(input)
        }
        // The outcome is reported only once, however the dialog is closed.
        var fired = false
        // The fired flag makes sure the log line and onResult happen at most once per dialog.
        fun deliver(ok: Boolean, result: String) {
            if (fired) return
            fired = true
            FsDiagnostics.append(activity, FsLog.parentalPinLine(result, contextTag))
            onResult(ok)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.parental_pin_prompt)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val pin = input.text?.toString().orEmpty()
                // An empty or null field is passed on as an empty string.
                val ok = if (requireDevicePin) {
                    ParentalStore.verifyPin(activity, pin)
                } else {
                    ParentalStore.verifyEffectivePin(activity, pin)
                }
                if (ok) {
                    // The store is unlocked before onResult runs, so the callback already sees the
                    // unlocked state.
                    ParentalStore.markUnlocked(activity)
                    deliver(true, PIN_ACCEPTED)
                } else {
                    // The dialog closes after the button, so there is no retry; a wrong PIN ends
                    // as onResult(false).
                    Toast.makeText(activity, R.string.parental_pin_wrong, Toast.LENGTH_SHORT).show()
                    deliver(false, PIN_REJECTED)
                }
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> deliver(false, PIN_CANCELLED) }
            .setOnCancelListener { deliver(false, PIN_CANCELLED) }
            .show()
        // Focus is requested after show() so that typing goes straight into the PIN field.
        input.requestFocus()
    }
}
