package com.dratatix.player.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Google Cast configuration (Chromecast / Google TV casting).
 *
 * The Cast SDK calls [getCastOptions] to learn which receiver application it should launch on the
 * receiving device.
 */
class InnovaCastOptionsProvider : OptionsProvider {

    /**
     * Fixed receiver application id. Every Cast session launches this receiver, so changing it
     * changes what the receiving device starts.
     */
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .build()

    /**
     * Null means no session providers beyond the default Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
