package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.DeviceIdentity
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.databinding.ActivityDeviceBinding
import kotlinx.coroutines.launch

/**
 * "Your device" screen: shows this device's MAC/id, device key, pairing URL
 * and a QR code for it, plus the current plan line. Offers a Premium action,
 * a reload that re-checks this device's premium status, and Continue to home.
 *
 * Reuses PlaylistsActivity's QR and pairing helpers rather than duplicating
 * them. The Continue button requests focus so D-pad navigation starts on it.
 */
class DeviceActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeviceBinding

    /**
     * Strings and plurals on this screen resolve against the context returned by
     * createLanguageContext.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(createLanguageContext(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityDeviceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rbDeviceMac.text = PlaylistsActivity.deviceMacOrId(this)
        binding.rbDeviceId.text = DeviceIdentity.deviceId(this)
        binding.rbDeviceKey.text = DeviceIdentity.deviceKeyDisplay(this)
        val pairUrl = PlaylistsActivity.pairingUrl(this)
        binding.rbDevicePairUrl.text = pairUrl
        // lifecycleScope cancels the QR work with the activity; a null bitmap leaves the QR view
        // unchanged.
        lifecycleScope.launch {
            PlaylistsActivity.qrBitmap(pairUrl, 512)?.let { binding.rbDeviceQr.setImageBitmap(it) }
        }

        listOf(
            binding.rbDevicePremiumButton,
            binding.rbDeviceReloadButton,
            binding.rbDeviceContinueButton,
        ).forEach { it.applyTvFocus() }

        binding.rbDevicePremiumButton.setOnClickListener {
            startActivity(android.content.Intent(this, PremiumActivity::class.java))
        }
        binding.rbDeviceReloadButton.setOnClickListener { reload() }
        binding.rbDeviceContinueButton.setOnClickListener {
            startActivity(
                android.content.Intent(this, HomeActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and
                    // drops the screens above it; finish() then removes this screen too.
                    flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
            )
            finish()
        }

        renderPlan()

        binding.rbDeviceContinueButton.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // The cached license may have changed while another screen was on top.
        renderPlan()
    }

    private fun renderPlan() {
        val state = LicenseManager.cachedState(this)
        binding.rbDevicePlan.text = when {
            // While a trial is running (premium via TRIAL), show the days
            // remaining with pluralized copy. Premium by any other route
            // falls through to the generic "active" line below.
            LicenseManager.isPremium(this) && state?.via == com.dratatix.player.data.LicenseRules.Via.TRIAL -> {
                // A trial past its end can give a negative count; clamping keeps the plural
                // quantity at 0 or more, e.g. -2 days shows as 0.
                val daysLeft = com.dratatix.player.data.LicenseRules.trialDaysLeft(state, LicenseManager.nowSec()).coerceAtLeast(0)
                // daysLeft goes in twice: once to pick the plural form, once as the format
                // argument.
                resources.getQuantityString(R.plurals.premium_trial_status, daysLeft, daysLeft)
            }
            LicenseManager.isPremium(this) -> getString(R.string.rb_a_device_premium_active)
            // A spent trial reads "Trial ended" rather than the generic free line.
            state != null && state.trialExpired -> getString(R.string.premium_status_trial_ended)
            else -> getString(R.string.rb_a_device_premium_free)
        }
    }

    /**
     * Re-registers the device, re-checks its premium status, then restores
     * the button, refreshes the plan line and toasts the verdict.
     */
    private fun reload() {
        val btn = binding.rbDeviceReloadButton
        val idle = btn.text
        btn.isEnabled = false
        btn.text = getString(R.string.premium_checking)
        // Registration starts here and is not awaited, so checkNow below can run before it
        // completes.
        LicenseManager.registerDeviceAsync(this)
        lifecycleScope.launch {
            // A failing check is swallowed so the button is always restored; the plan line and
            // toast then show whatever state LicenseManager holds.
            runCatching { LicenseManager.checkNow(this@DeviceActivity) }
            btn.isEnabled = true
            btn.text = idle
            renderPlan()
            Toast.makeText(
                this@DeviceActivity,
                if (LicenseManager.isPremium(this@DeviceActivity)) R.string.premium_check_result_premium
                else R.string.premium_check_result_free,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
