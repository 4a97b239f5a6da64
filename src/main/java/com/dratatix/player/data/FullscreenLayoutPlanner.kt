package com.dratatix.player.data

/**
 * Pure ordering contract for the fullscreen layout transition: emits the ordered steps
 * for requesting and configuring fullscreen.
 */
object FullscreenLayoutPlanner {
    /**
     * The orientation request is kept apart from configSteps, so it can be issued on its own.
     */
    fun requestSteps(entering: Boolean): List<FullscreenLayoutStep> =
        listOf(FullscreenLayoutStep.RequestOrientation(entering))

    fun configSteps(entering: Boolean, aspectForced: Boolean): List<FullscreenLayoutStep> = buildList {
        // Siblings are hidden on entry and shown on exit, before chrome and bounds change.
        add(FullscreenLayoutStep.SetSiblingsVisible(!entering))
        add(FullscreenLayoutStep.SetChromeForMode)
        add(FullscreenLayoutStep.SetFrameBounds)
        add(FullscreenLayoutStep.SetImmersive(entering))
        // Aspect is applied only when forced. The OSD is shown only on entry, as the last step.
        if (aspectForced) add(FullscreenLayoutStep.ApplyAspectToFrame)
        if (entering) add(FullscreenLayoutStep.ShowOsd)
    }
}
