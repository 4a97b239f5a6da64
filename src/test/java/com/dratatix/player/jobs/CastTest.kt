/*
 * Reads the Cast options provider class name from the manifest's application metadata and builds
 * it by reflection through its no-argument constructor. It checks the receiver application id the
 * provider reports against a fixed value, then checks that CastSupport reports Cast as unavailable
 * in this environment.
 */
package com.dratatix.player.jobs

import android.content.pm.PackageManager
import com.dratatix.player.cast.CastSupport
import com.google.android.gms.cast.framework.OptionsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 37: Cast, the options provider the manifest names, and no Play services here. */
class CastTest : JobTestBase() {

    @Test
    fun castProviderRegisteredAndCastUnavailableHere() {
        val meta = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // The !! fails with a NullPointerException if the manifest entry is missing.
        val name = meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!
        val provider = Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider
        assertEquals("CC1AD845", provider.getCastOptions(context).receiverApplicationId)
        assertFalse(CastSupport.isAvailable(context))
    }
}
