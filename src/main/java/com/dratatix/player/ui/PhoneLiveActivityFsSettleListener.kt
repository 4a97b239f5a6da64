package com.dratatix.player.ui

import android.view.View
import android.widget.FrameLayout

/** OnLayoutChangeListener del frame fullscreen: one-shot que, si sigue en
 * fullscreen, refresca la info y el EPG y rearma el tick de progreso. */
class PhoneLiveActivityFsSettleListener(
    private val frame: FrameLayout,
    private val activity: PhoneLiveActivity
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed first so the refresh runs once per registration; later layout passes of the
        // frame do not repeat it.
        frame.removeOnLayoutChangeListener(this)
        if (activity.fsController.isFullscreen()) {
            activity.updateFsInfo()
            activity.loadFsEpg()
            // Clears any pending tick before reposting, so only one tick chain is running.
            activity.handler.removeCallbacks(activity.fsTick)
            activity.handler.postDelayed(activity.fsTick, 1000)
        }
    }
}
