package com.dratatix.player.data

/**
 * Pure state machine for the inline-live fullscreen flow.
 * Channel picks load a stream; only expand and back move between inline and
 * fullscreen — and never change the URL.
 */
class LiveFullscreenController {
    var isFullscreen: Boolean = false
        private set
    var currentUrl: String = ""
        private set

    fun onChannelPicked(url: String): LiveUiAction {
        // A pick swaps the URL but leaves the fullscreen mode unchanged.
        currentUrl = url
        return LiveUiAction.LOAD_STREAM
    }

    fun onExpand(): LiveUiAction {
        if (isFullscreen) return LiveUiAction.NONE
        isFullscreen = true
        return LiveUiAction.ENTER_FULLSCREEN
    }

    fun onBack(): LiveUiAction {
        if (!isFullscreen) return LiveUiAction.NONE
        isFullscreen = false
        return LiveUiAction.EXIT_FULLSCREEN
    }

    /**
     * Rotation never changes mode or URL; only expand and back switch modes.
     */
    fun onRotate(): LiveUiAction = LiveUiAction.NONE   // deliberate no-op
}
