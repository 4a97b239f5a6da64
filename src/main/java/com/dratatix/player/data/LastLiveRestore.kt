package com.dratatix.player.data

/**
 * Decides what restoring the last live channel should do, given the last-watched record and the
 * current portal data.
 *
 * The category gate is checked first; only an allowed, present category proceeds to
 * channel-level handling.
 */
object LastLiveRestore {

    enum class CategoryOutcome { NO_HISTORY, CATEGORY_GONE, ADULT_LOCKED, ENTER }

    fun decideCategory(
        hasHistory: Boolean,
        categoryExists: Boolean,
        categoryAdultLocked: Boolean,
    ): CategoryOutcome = when {
        // Order matters: missing history wins over a missing category, and a missing category wins
        // over the age gate. A vanished category is reported as gone, not locked.
        !hasHistory -> CategoryOutcome.NO_HISTORY
        !categoryExists -> CategoryOutcome.CATEGORY_GONE
        categoryAdultLocked -> CategoryOutcome.ADULT_LOCKED
        else -> CategoryOutcome.ENTER
    }

    /**
     * Only reached after decideCategory returned ENTER; the adult check is repeated per channel
     * because a channel's lock is checked on its own.
     */
    enum class ChannelOutcome { CHANNEL_GONE, ADULT_LOCKED, RESTORE }

    /**
     * Channel-level decision once the category has been allowed and entered. A missing channel
     * wins over the age gate, and the age gate wins over the restore.
     */
    fun decideChannel(channelPresent: Boolean, channelAdultLocked: Boolean): ChannelOutcome = when {
        !channelPresent -> ChannelOutcome.CHANNEL_GONE
        channelAdultLocked -> ChannelOutcome.ADULT_LOCKED
        else -> ChannelOutcome.RESTORE
    }

    /** Diagnostics line for a restore attempt; missing values are written as "-". */
    fun logLine(result: String, reason: String?, streamId: Long?, categoryId: String?): String =
        "event=live_restore" +
            FsLog.kv(
                "result" to result,
                "reason" to (reason ?: "-"),
                "stream" to (streamId ?: "-"),
                "category" to (categoryId ?: "-"),
            )
}
