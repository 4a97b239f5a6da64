package com.dratatix.player.data

/** Pure decision logic for the adult (18+) parental gate, separated from Android/UI. Given whether a
 *  target is adult, whether adult access is currently unlocked, and whether the user deliberately
 *  activated the item, decide what to do. */
object AdultGatePolicy {
    enum class Decision {
        /** Not adult, or unlocked. */
        PLAY,
        /** Adult and locked, and the user deliberately activated the item → prompt. */
        BLOCK_PROMPT,
        /** Adult and locked, and the item was not deliberately activated → block silently. */
        BLOCK_SILENT,
    }

    fun decide(isAdult: Boolean, unlocked: Boolean, deliberate: Boolean): Decision = when {
        // Branch order matters: unlocked wins before deliberate is consulted, so deliberate only
        // separates prompt from silent for locked adult items. mayRender uses the same condition
        // as PLAY.
        !isAdult || unlocked -> Decision.PLAY
        deliberate -> Decision.BLOCK_PROMPT
        else -> Decision.BLOCK_SILENT
    }

    /** Whether an item may be rendered at all: non-adult items always, adult items only when unlocked. */
    fun mayRender(isAdult: Boolean, unlocked: Boolean): Boolean = !isAdult || unlocked
}
