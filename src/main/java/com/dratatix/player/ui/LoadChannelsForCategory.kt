package com.dratatix.player.ui

import android.view.View
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.LastLiveRestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Loads channels for a category, then picks the channel to preview. */
suspend fun LiveActivity.loadChannelsForCategory(categoryId: String) {
    // Fetch off the main thread; cancellation propagates, other errors give an empty list.
    val channels = withContext(Dispatchers.IO) {
        try { Catalog.liveStreams(this@loadChannelsForCategory, categoryId) }
        catch (e: CancellationException) { throw e }
        catch (_: Exception) { emptyList() }
    }
    if (categoryId != currentCategory?.id) return // user switched; drop stale result
    currentChannels = channels
    if (channels.isEmpty()) {
        channelAdapter = null
        chanList.adapter = null
        showEmpty(getString(R.string.rb_b_no_channels))
        // Keep any preview picked from another category; clear it only when nothing is previewed
        // yet.
        if (previewChannel == null) setPreviewChannel(null)
        return
    } else {
        emptyView.visibility = View.GONE
        bindChannelAdapter(channels)
        withContext(Dispatchers.IO) {
            FsDiagnostics.append(
                this@loadChannelsForCategory,
                FsLog.catalogSelectLine("live", categoryId, channels.size),
            )
        }
    }
    // Restore runs only for the first preview; once a channel is previewed, later category loads
    // leave it alone.
    if (previewChannel == null) {
        // Session restore: if the engine has a channel of this category tuned, prefer it
        // over the disk restore and over a pending restore id.
        val sessionChannel = LiveSession.tunedChannel
            ?.let { tuned -> channels.firstOrNull { it.id == tuned.id } }
        if (sessionChannel != null) {
            pendingRestoreStreamId = null // session wins; drop the stale id immediately
            if (isAdultLocked(sessionChannel)) {
                // Locked channel: preview only.
                setPreviewChannel(sessionChannel)
            } else {
                // The engine already has this channel tuned, so the fields are set directly and
                // the existing player is resumed rather than calling setPreviewChannel.
                restoredFocusIndex = channels.indexOf(sessionChannel)
                previewChannel = sessionChannel
                previewName.text = sessionChannel.name
                updateFavoriteButton()
                loadPreviewEpg(sessionChannel)
                if (liveAutoplay()) {
                    LiveSession.playerOrNull?.play()
                }
                logPreviewKv("session_sync", "channel" to sessionChannel.id)
            }
        }
        if (sessionChannel == null) {
        // Restore the last live channel if it is present in this category.
        val restoreId = pendingRestoreStreamId
        val restoredChannel = restoreId?.let { id -> channels.firstOrNull { it.id == id } }
        // With no pending id the outcome is null, which falls through to the first channel without
        // logging.
        val outcome = if (restoreId == null) null else
            LastLiveRestore.decideChannel(restoredChannel != null, restoredChannel?.let { isAdultLocked(it) } == true)
        if (outcome == LastLiveRestore.ChannelOutcome.RESTORE && restoredChannel != null) {
            val target = restoredChannel
            pendingRestoreStreamId = null
            val restoredIdx = channels.indexOf(target)
            restoredFocusIndex = restoredIdx
            FsDiagnostics.append(this, LastLiveRestore.logLine("restored", null, target.id, target.categoryId))
            // Posted so the scroll runs after the freshly bound adapter lays out; index 0 needs no
            // scroll.
            if (restoredIdx > 0) chanList.post { chanList.scrollToPosition(restoredIdx) }
            setPreviewChannel(target)
        } else {
            // Missing channel or locked adult channel: fall back to the first channel.
            if (restoreId != null) {
                val why = if (outcome == LastLiveRestore.ChannelOutcome.ADULT_LOCKED)
                    "channel_adult_locked" else "channel_gone"
                FsDiagnostics.append(this, LastLiveRestore.logLine("fallback", why, restoreId, categoryId))
                pendingRestoreStreamId = null
            }
            // Never empty here, because the empty case returned above.
            setPreviewChannel(channels.first())
        }
        }
    }
    // Hand first focus to the channel list once, after the initial load, except on phones.
    if (!isPhone && !firstChannelFocusDone) {
        firstChannelFocusDone = true
        // A restore at index 5 focuses row 5; with no restore recorded (negative index), focus
        // goes to row 0.
        val pos = if (restoredFocusIndex >= 0) restoredFocusIndex else 0
        focusChannelPositionWithRetry(pos)
    }
}
