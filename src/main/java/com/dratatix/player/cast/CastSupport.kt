package com.dratatix.player.cast

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/** Whether Google Cast (Chromecast) is usable on this device — it needs Google Play services.
 *  Any failure while probing Play services' availability is treated as "not available". */
object CastSupport {
    /**
     * Catches Throwable rather than Exception, so errors such as a missing Play services class
     * also yield false instead of crashing.
     */
    fun isAvailable(context: Context): Boolean = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    } catch (_: Throwable) {
        false
    }
}
