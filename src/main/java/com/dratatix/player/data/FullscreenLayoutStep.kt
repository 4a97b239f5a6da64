package com.dratatix.player.data

// Kroki przełączania układu pełnoekranowego.
sealed class FullscreenLayoutStep {
    /** Włącza lub wyłącza tryb immersyjny. */
    data class SetImmersive(val enabled: Boolean) : FullscreenLayoutStep()
    /**
     * Parameterless steps are singletons. Steps that carry a flag are data classes, so two steps
     * with the same flag compare equal.
     */
    object ShowOsd : FullscreenLayoutStep()
    /** Pokazuje lub ukrywa elementy obok odtwarzacza. */
    data class SetSiblingsVisible(val visible: Boolean) : FullscreenLayoutStep()
    object ApplyAspectToFrame : FullscreenLayoutStep()
    object SetFrameBounds : FullscreenLayoutStep()
    object SetChromeForMode : FullscreenLayoutStep()
    /** Żąda orientacji poziomej (true) lub pionowej (false). */
    data class RequestOrientation(val landscape: Boolean) : FullscreenLayoutStep()
}
