/*
 * Builds the license screen: it reads cached license state from LicenseManager and turns it into a
 * status line, a detail block and a last-check time, and it also shows the device ID, a maskable
 * device key and a pairing QR code. onCreate wires the buttons and renders once, and onResume
 * renders again. The check and activate actions each run in a lifecycleScope coroutine that wraps
 * the request in setBusy(true) and setBusy(false), then re-renders and reports the outcome through
 * showMessage. statusLine lives in the companion object, so it can be called without an instance
 * and reads the same cached state.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.DeviceIdentity
import com.dratatix.player.data.DeviceKeyFormat
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.LicenseRules
import com.dratatix.player.databinding.ActivityPremiumBinding
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Premium pane: shows the device's access tier and how it was granted, and
 * lets the user re-check the license state or activate a key.
 */
class PremiumActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything else touches it; every render and listener goes through
     * it, so none of them may run before inflation.
     */
    lateinit var binding: ActivityPremiumBinding

    /**
     * Reveal flag for the device key. It starts false and flips on each toggle press, and it isn't
     * saved, so a recreated activity starts masked again.
     */
    private var keyVisible = false
    /**
     * Unmasked key, read once in onCreate; renderDeviceKey formats or masks it from here without
     * asking DeviceIdentity again.
     */
    private var fullKey = ""

    /**
     * Wraps the base context with createLanguageContext before the activity uses it, so every
     * resource lookup here, getString included, goes through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityPremiumBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Device ID, device key and pairing QR.
        binding.premiumDeviceIdValue.text = DeviceIdentity.deviceId(this)
        fullKey = DeviceIdentity.deviceKey(this)
        renderDeviceKey()

        val pairUrl = PlaylistsActivity.pairingUrl(this)
        binding.premiumPairUrl.text = pairUrl
        // The QR bitmap is built in a coroutine bound to the activity lifecycle. If qrBitmap
        // returns null, the image view keeps whatever the layout gave it.
        lifecycleScope.launch {
            val bmp = PlaylistsActivity.qrBitmap(pairUrl, 512)
            if (bmp != null) binding.premiumPairQr.setImageBitmap(bmp)
        }

        listOf(binding.premiumToggleKeyButton, binding.premiumCheckButton,
               binding.premiumKeyField, binding.premiumActivateButton)
            .forEach { it.applyTvFocus() }

        binding.premiumToggleKeyButton.setOnClickListener {
            keyVisible = !keyVisible
            renderDeviceKey()
        }
        binding.premiumCheckButton.setOnClickListener { checkNow() }
        binding.premiumActivateButton.setOnClickListener { activateKey() }

        renderState()
        binding.premiumCheckButton.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, so state is drawn twice on launch; on later resumes it
        // picks up license changes made while another screen was in front.
        renderState()
    }

    /** Shows the device key, masked except for its last four characters unless revealed. */
    private fun renderDeviceKey() {
        // When revealed, the key goes through DeviceKeyFormat.displayKey; when masked, a fixed run
        // of bullets precedes the last four characters, so a key ending in 9F3A shows bullets then
        // 9F3A. takeLast does not fail on short input, so a key shorter than four characters
        // appears whole after the bullets.
        binding.premiumDeviceKeyValue.text = if (keyVisible) {
            DeviceKeyFormat.displayKey(fullKey)
        } else {
            "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022" + fullKey.takeLast(4)
        }
        // The button label names what the next press will do: hide while revealed, show while
        // masked.
        binding.premiumToggleKeyButton.text = getString(
            if (keyVisible) R.string.action_hide else R.string.action_show
        )
    }

    /**
     * Rebuilds all text from the cached state alone, with no network call; a null state takes the
     * none label for the via line.
     */
    private fun renderState() {
        val state = LicenseManager.cachedState(this)
        val premium = LicenseManager.isPremium(this)
        binding.premiumStatusText.text = statusLine(this)

        val detail = StringBuilder()
        val viaLabel = getString(R.string.premium_via_label)
        // Any via not listed, a null state included, maps to the none label.
        val viaValue = getString(
            when (state?.via) {
                LicenseRules.Via.OWN_ACCOUNT -> R.string.premium_via_account
                LicenseRules.Via.PAID_KEY -> R.string.premium_via_key
                LicenseRules.Via.TRIAL -> R.string.premium_via_trial
                else -> R.string.premium_via_none
            }
        )
        detail.append(viaLabel).append(": ").append(viaValue)

        // Account lines need OWN_ACCOUNT and a non-blank username, and the expiry line also needs
        // an active state with an end time.
        if (state?.via == LicenseRules.Via.OWN_ACCOUNT && !state.accountUsername.isBlank()) {
            detail.append('\n').append(getString(R.string.premium_account_label))
                .append(": ").append(state.accountUsername)
            if (state.active && state.validUntilEpochSec != null) {
                // Epoch seconds are multiplied by 1000 because Date takes milliseconds, so
                // 1700000000 becomes 1700000000000 before it is formatted as a medium date in the
                // device locale.
                val date = DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(Date(state.validUntilEpochSec * 1000))
                detail.append('\n').append(getString(R.string.premium_valid_until))
                    .append(": ").append(date)
            }
        }
        if (state?.via == LicenseRules.Via.TRIAL && state.active && state.validUntilEpochSec != null) {
            val date = DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(state.validUntilEpochSec * 1000))
            detail.append('\n').append(getString(R.string.premium_trial_valid_until))
                .append(": ").append(date)
        }
        // Only the stored last four characters of the paid key are shown, behind a short bullet
        // prefix.
        if (state?.via == LicenseRules.Via.PAID_KEY && !state.licenseLast4.isBlank()) {
            detail.append('\n').append(getString(R.string.premium_key_label))
                .append(": ••••").append(state.licenseLast4)
        }

        // The unlimited note needs premium access and LicenseRules.isUnlimitedQualified to agree;
        // a blank line sets it apart from the details above.
        if (premium && LicenseRules.isUnlimitedQualified(state)) {
            detail.append("\n\n").append(getString(R.string.premium_unlimited_qualified))
        }

        if (!premium) {
            // The reason is compared with the exact text device_limit; any other reason, or none,
            // falls to the free-tier text plus the account hint.
            if (state?.reason == "device_limit") {
                detail.append("\n\n").append(getString(R.string.premium_device_limit_explain))
            } else {
                detail.append("\n\n").append(getString(R.string.premium_free_explain))
                detail.append('\n').append(getString(R.string.premium_free_account_hint))
            }
        }

        binding.premiumDetailText.text = detail.toString()

        // A null state or a check time of zero or less counts as never checked; otherwise the
        // seconds become milliseconds and are shown as a medium date with a short time.
        val lastCheck = state?.takeIf { it.checkedAtEpochSec > 0 }
            ?.let {
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date(it.checkedAtEpochSec * 1000))
            } ?: getString(R.string.premium_never_checked)
        binding.premiumLastCheckText.text =
            getString(R.string.premium_last_check) + ": " + lastCheck
    }

    private fun checkNow() {
        setBusy(true)
        lifecycleScope.launch {
            // The state is captured before the request so the result can be compared with it.
            val beforeState = LicenseManager.cachedState(this@PremiumActivity)
            val before = beforeState?.checkedAtEpochSec ?: 0L
            val after = LicenseManager.checkNow(this@PremiumActivity)
            setBusy(false)
            renderState()
            // A non-null result counts as success only if its check time moved forward or its
            // active flag or reason changed. Example: check time 100 before and 100 after, with
            // the same flag and reason, shows the offline message even though a result came back.
            val success = after != null && (
                after.checkedAtEpochSec > before ||
                    after.active != beforeState?.active ||
                    after.reason != beforeState?.reason
            )
            when {
                // isPremium is asked again after the check rather than reused from before.
                success && LicenseManager.isPremium(this@PremiumActivity) ->
                    showMessage(R.string.premium_check_result_premium, false)
                success -> showMessage(R.string.premium_check_result_free, false)
                else -> showMessage(R.string.premium_check_result_offline, true)
            }
        }
    }

    private fun activateKey() {
        // A null field text becomes an empty string and goes to activateKey unvalidated.
        val input = binding.premiumKeyField.text?.toString().orEmpty()
        setBusy(true)
        lifecycleScope.launch {
            val result = LicenseManager.activateKey(this@PremiumActivity, input)
            setBusy(false)
            // Only Activated clears the field and re-renders; each failure keeps the typed key so
            // it can be corrected, and shows its message in the error colour.
            when (result) {
                is LicenseManager.KeyResult.Activated -> {
                    showMessage(R.string.premium_key_activated, false)
                    binding.premiumKeyField.setText("")
                    renderState()
                }
                LicenseManager.KeyResult.InvalidFormat ->
                    showMessage(R.string.premium_key_invalid, true)
                LicenseManager.KeyResult.NotFound ->
                    showMessage(R.string.premium_key_not_found, true)
                LicenseManager.KeyResult.OtherDevice ->
                    showMessage(R.string.premium_key_other_device, true)
                LicenseManager.KeyResult.NoConnection ->
                    showMessage(R.string.premium_no_connection, true)
                is LicenseManager.KeyResult.ServerError ->
                    showMessage(R.string.premium_server_error, true)
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        // Both buttons are disabled together while either request runs, so a check and an
        // activation can't overlap from this screen.
        binding.premiumCheckButton.isEnabled = !busy
        binding.premiumActivateButton.isEnabled = !busy
        binding.premiumCheckButton.text = getString(
            if (busy) R.string.premium_checking else R.string.premium_check_now
        )
    }

    private fun showMessage(messageRes: Int, isError: Boolean) {
        binding.premiumMessageText.text = getString(messageRes)
        val colorRes = if (isError) R.color.innova_error else R.color.innova_success
        binding.premiumMessageText.setTextColor(ContextCompat.getColor(this, colorRes))
        // Once shown, the message stays visible; later calls only replace its text and colour.
        binding.premiumMessageText.visibility = View.VISIBLE
    }

    companion object {
        /** The premium status line, as this screen and Settings show it. */
        fun statusLine(context: Context): String = with(context) {
            val state = LicenseManager.cachedState(this)
            val premium = LicenseManager.isPremium(this)
            val grace = LicenseManager.isInGrace(this)

            // Branch order matters: grace wins even over premium, premium then splits by via with
            // the account text as its fallback, and a non-premium state shows trial ended only
            // when trialExpired is set.
            when {
                grace -> getString(R.string.premium_status_grace)
                premium && state?.via == LicenseRules.Via.PAID_KEY -> getString(R.string.premium_status_key)
                premium && state?.via == LicenseRules.Via.TRIAL -> {
                    // Negative counts are clamped, so -2 shows as 0, and that one number both
                    // picks the plural form and fills the text.
                    val daysLeft = LicenseRules.trialDaysLeft(state, LicenseManager.nowSec())
                        .coerceAtLeast(0)
                    resources.getQuantityString(R.plurals.premium_trial_status, daysLeft, daysLeft)
                }
                premium -> getString(R.string.premium_status_account)
                state != null && state.trialExpired -> getString(R.string.premium_status_trial_ended)
                else -> getString(R.string.premium_status_free)
            }
        }
    }
}
