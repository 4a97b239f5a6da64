/*
 * Saves and reads the chosen DeviceMode by its enum name. It uses the same preferences file as
 * DeviceIdentity, under its own key.
 */
package com.dratatix.player.data

import android.content.Context

/**
 * Persists the chosen [DeviceMode] in local preferences. Null means no mode has been chosen yet,
 * or the stored value is not a known mode.
 */
object DeviceModeStore {
    private const val PREFS = "innova_device"
    private const val KEY_MODE = "device_mode"

    fun get(context: Context): DeviceMode? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null) ?: return null
        // A stored name that matches no DeviceMode makes valueOf throw, which runCatching turns
        // into null.
        return runCatching { DeviceMode.valueOf(raw) }.getOrNull()
    }

    /** Stores the enum name. */
    fun set(context: Context, mode: DeviceMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MODE, mode.name).apply()
    }
}
