/*
 * Gives this install a stable device id and a device key, each made once and then read back from
 * local preferences. The preferences file is the same one DeviceModeStore uses. The key is random
 * characters from LicenseRules.ALPHABET ending in a check character, and is replaced only when
 * regenerateDeviceKey is called.
 */
package com.dratatix.player.data

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.UUID

/**
 * This install's identity for the licence server: a device id and a device key, both made on
 * first use and kept in local preferences. The key is [KEY_LENGTH] characters of
 * [LicenseRules.ALPHABET], the last one the [LicenseRules.checkChar] of the others.
 */
object DeviceIdentity {
    private const val PREFS = "innova_device"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_KEY = "device_key"
    private const val KEY_LENGTH = 32

    private val random = SecureRandom()

    /**
     * Synchronized, so two first-time callers cannot each store a different random id.
     */
    @Synchronized
    fun deviceId(context: Context): String {
        val prefs = prefs(context)
        // A stored blank id counts as missing, so a new one replaces it.
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /** The raw key, without separators. */
    @Synchronized
    fun deviceKey(context: Context): String =
        prefs(context).getString(KEY_DEVICE_KEY, null)?.takeIf { it.isNotBlank() }
            ?: regenerateDeviceKey(context)

    /** [deviceKey] as shown to the user. */
    fun deviceKeyDisplay(context: Context): String = DeviceKeyFormat.displayKey(deviceKey(context))

    /** Replaces the key with a new one (after a server-side collision) and returns it. */
    @Synchronized
    fun regenerateDeviceKey(context: Context): String {
        // 1 until 32 gives 31 random characters; the check character makes 32.
        val body = (1 until KEY_LENGTH)
            .map { LicenseRules.ALPHABET[random.nextInt(LicenseRules.ALPHABET.length)] }
            .joinToString("")
        val key = body + LicenseRules.checkChar(body)
        prefs(context).edit().putString(KEY_DEVICE_KEY, key).apply()
        return key
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
