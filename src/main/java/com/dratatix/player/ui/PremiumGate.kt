package com.dratatix.player.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.dratatix.player.R
import com.dratatix.player.data.LicenseManager

/**
 * Premium checks: when a feature is not allowed, shows a message and opens the premium screen.
 */
object PremiumGate {

    /**
     * True means the caller may proceed; on false the message and premium screen are already
     * shown.
     */
    fun requirePremium(
        activity: Activity,
        messageRes: Int = R.string.premium_vod_locked,
    ): Boolean {
        if (LicenseManager.isPremium(activity)) return true
        Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show()
        activity.startActivity(Intent(activity, PremiumActivity::class.java))
        return false
    }

    /** Checks whether a source may be added; opens the premium screen if not. */
    fun requireNewSourceSlot(activity: Activity, isUpdateOfExisting: Boolean): Boolean {
        // Updating an existing source is passed through, so LicenseManager decides whether it
        // counts against the limit.
        if (LicenseManager.canAddNewSource(activity, isUpdateOfExisting)) return true
        Toast.makeText(activity, R.string.premium_source_limit, Toast.LENGTH_LONG).show()
        activity.startActivity(Intent(activity, PremiumActivity::class.java))
        return false
    }
}
