package com.dratatix.player.ui

import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun startPreviewChannel(
    activity: LiveActivity,
    channel: LiveChannel,
    immediate: Boolean,
) {
    // Starts that are not immediate wait 400 ms first.
    if (!immediate) delay(400)
    val url = withContext(Dispatchers.IO) { Catalog.liveUrl(activity, channel) }
    // Drops the URL if the preview moved to another channel during the delay or lookup.
    if (activity.previewChannel?.id != channel.id) return
    if (url.isBlank()) {
        activity.previewNow.text = activity.getString(R.string.playback_error)
        return
    }
    LiveSession.tune(activity, channel, url)
    activity.refreshPipParams()
}
