package com.dratatix.player

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.SecretBox

/**
 * Process-wide entry point. Initialises and starts the diagnostics logger with the app version,
 * and enforces PHONE-mode immersive fullscreen application-wide via [PhoneImmersiveCallbacks] below.
 */
class InnovaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Stored source passwords are sealed with a key kept in this app's preferences.
        SecretBox.init(this)
        // FsDiagnostics is initialised before the version lookup, and start receives the version
        // it produced.
        FsDiagnostics.init(this)
        // versionName can be null, and any lookup failure also falls back to "?", so diagnostics
        // always start and app startup never fails here.
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (_: Exception) {
            "?"
        }
        FsDiagnostics.start(this, versionName)

        // PHONE-mode immersive fullscreen, applied on every activity resume; TV mode is left untouched.
        registerActivityLifecycleCallbacks(PhoneImmersiveCallbacks)
    }

    /**
     * Applies PHONE-mode immersive fullscreen on every activity's resume. Only `onActivityResumed`
     * has real work here — the other callbacks are required to implement but have no behavior.
     */
    private object PhoneImmersiveCallbacks : Application.ActivityLifecycleCallbacks {
        /**
         * Runs on every resume, so immersive mode is applied again after the activity returns to
         * the front. The mode is read each time, so a mode change takes effect on the next resume.
         */
        override fun onActivityResumed(activity: Activity) {
            // TV mode is left completely untouched here.
            if (DeviceModeStore.get(activity) == DeviceMode.PHONE) {
                com.dratatix.player.ui.ImmersiveMode.enter(activity)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
