package com.dratatix.player.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.LocaleList
import android.view.View
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.LanguageStore
import java.util.Locale

/** Wraps a context so the app uses the user's chosen language instead of the system's. */
fun createLanguageContext(base: Context): Context {
    // With no language stored, the context is returned as is and the system language applies.
    val code = LanguageStore.get(base)?.localeCode ?: return base
    val locale = Locale(code)
    // This also changes the process-wide default used by locale-sensitive formatting outside this
    // context.
    Locale.setDefault(locale)
    val config = Configuration(base.resources.configuration).apply {
        setLocale(locale)
        // The list holds only the chosen locale, so no system locale serves as a fallback.
        setLocales(LocaleList(locale))
    }
    return base.createConfigurationContext(config)
}

/**
 * The routing decision after a source is validated: the stored device mode
 * determines whether the user lands on the TV guide or the Phone screen.
 * If no mode is stored, fall back to [MainActivity].
 */
fun Activity.goToContentAfterLogin() {
    val target = when (DeviceModeStore.get(this)) {
        DeviceMode.TV -> TvGuideActivity::class.java
        DeviceMode.PHONE -> PhoneHomeActivity::class.java
        null -> MainActivity::class.java
    }
    startActivity(
        Intent(this, target)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
    finish()
}

/**
 * Apply the saved device mode to this activity: orientation + TV/Phone theme.
 * Must be called in onCreate() BEFORE setContentView.
 * No-op when no mode has been chosen yet.
 */
fun applyDeviceMode(activity: Activity) {
    when (DeviceModeStore.get(activity)) {
        DeviceMode.TV -> {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // setTheme only affects views inflated afterwards, which is why it is called before
            // setContentView.
            activity.setTheme(R.style.Theme_InnovaPlayer)
        }
        DeviceMode.PHONE -> {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity.setTheme(R.style.Theme_InnovaPlayer_Phone)
        }
        null -> Unit // no mode chosen yet
    }
}

/**
 * Per-element back navigation: the on-screen back button is hidden in TV mode,
 * where the remote's back key is used, and shown in Phone mode.
 */
fun applySectionBackVisibility(activity: Activity, button: View) {
    // GONE rather than INVISIBLE, so the hidden button takes no layout space.
    button.visibility =
        if (DeviceModeStore.get(activity) == DeviceMode.TV) View.GONE else View.VISIBLE
}
