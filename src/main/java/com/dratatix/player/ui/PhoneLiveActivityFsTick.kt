package com.dratatix.player.ui

/** Runnable del tick del fullscreen (progreso de programa cada 1 s). */
class PhoneLiveActivityFsTick(private val activity: PhoneLiveActivity) : Runnable {
    override fun run() {
        activity.updateFsProgramProgress()
        // Reposts itself every 1000 ms until it is removed from the handler.
        activity.handler.postDelayed(this, 1000)
    }
}
