package com.dratatix.player.data

/**
 * Pure guard/lifecycle logic for the Live single-player session.
 *
 * Platform-agnostic so the decisions (single player, focus does not tune, tune
 * exactly once per selection, one format retry per selection) are unit-testable
 * without a device. Callers use [registerPlayerCreated]/[tune] where they
 * create/replace a player.
 */
class LiveSessionState {

    /** Total player instances ever created this session. Baseline is 0. */
    var playersCreated = 0
        private set

    var tuneCount = 0
        private set

    var tunedChannelId: Long = -1L
        private set
    var tunedUrl: String = ""
        private set

    var focusedChannelId: Long = -1L
        private set

    var formatRetriedChannelId: Long = -1L
        private set

    /**
     * True while at most one player exists; a second registration makes it false for the rest of
     * the session.
     */
    val singleInstance: Boolean get() = playersCreated <= 1

    /** Count a player instantiation. Call it everywhere a player is created. */
    fun registerPlayerCreated() { playersCreated++ }

    // ── Focus ──────────────────────────────────────────────────────────────
    enum class FocusEffect {
        /** Focus never tunes — it only explores the list. */
        EXPLORE_ONLY,
        /** Focus tunes a preview. */
        TUNE_PREVIEW,
    }

    /**
     * On TV, focus only moves through the list; elsewhere it previews the focused channel.
     */
    fun focusEffect(isTv: Boolean): FocusEffect =
        if (isTv) FocusEffect.EXPLORE_ONLY else FocusEffect.TUNE_PREVIEW

    fun onFocus(channelId: Long) { focusedChannelId = channelId }   // never tunes, by contract

    // ── Guarded tune ───────────────────────────────────────────────────────
    /** Allow exactly one tune per explicit selection. Returns false (no-op) for a
     *  blank URL or a re-tune of the already-tuned channel+URL. */
    fun tune(channelId: Long, url: String): Boolean {
        if (url.isBlank()) return false
        // Repeated selection events tune once, but the same channel with a new URL does tune
        // again.
        if (channelId == tunedChannelId && url == tunedUrl) return false
        // The next line clears a spent retry only when a different channel is tuned; re-tuning the
        // retried channel keeps it spent.
        tunedChannelId = channelId; tunedUrl = url; tuneCount++
        if (formatRetriedChannelId != channelId) formatRetriedChannelId = -1L
        return true
    }

    /** The live session was stopped/released; the next tune is a fresh session
     *  and the format-retry allowance resets. */
    fun noteStopped() { tunedChannelId = -1L; tunedUrl = ""; formatRetriedChannelId = -1L }

    // ── One format retry per selection ─────────────────────────────────────
    /** Allow one retry with an alternative URL for the tuned channel. Returns false
     *  once the retry was spent or if the channel is not the tuned one. */
    fun noteFormatRetry(channelId: Long, altUrl: String): Boolean {
        // A spent retry is refused first; a retry for a channel other than the tuned one is
        // refused next.
        if (formatRetriedChannelId == channelId) return false
        if (tunedChannelId != channelId) return false
        // Because tunedUrl becomes the alternative URL, a later tune with that same URL is a
        // no-op.
        formatRetriedChannelId = channelId; tunedUrl = altUrl
        return true
    }
}
