/*
 * Keeps one shared ExoPlayer for live channels, which ensurePlayer builds on first use and tune
 * and stop then reuse. The player is set up from stored preferences for decoder mode, load
 * control, audio and subtitle language, and whether subtitles are on. tune records the channel,
 * asks LiveSessionState whether to reload, and loads the URL that state holds. One listener, added
 * when the player is created, logs play-when-ready changes. On an error it retries a live .ts URL
 * once as .m3u8 when the state allows it, and otherwise passes the error to errorSink.
 */
package com.dratatix.player.ui

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.LiveChannel
import com.dratatix.player.data.LiveSessionState
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.data.PlayerSupport

/**
 * Process-wide live TV [ExoPlayer] session.
 */
@UnstableApi
object LiveSession {
    val state = LiveSessionState()
    /**
     * Null until ensurePlayer first runs; stop neither clears nor releases it, so later calls
     * reuse the same instance.
     */
    private var playerRef: ExoPlayer? = null
    /**
     * Set by tune and cleared by stop; the listener reads it for the log's channel field, shown as
     * "-" when null, and to decide on a retry.
     */
    var tunedChannel: LiveChannel? = null
        private set

    /** Invoked when the player reports a playback error that is not retried. */
    var errorSink: ((PlaybackException) -> Unit)? = null

    val playerOrNull: ExoPlayer?
        get() = playerRef

    private val sessionListener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val exo = playerRef ?: return
            val text =
                FsLog.line(
                    "session_pwr",
                    false,
                    exo.playbackState,
                    playWhenReady,
                    exo.currentPosition,
                    exo.isPlaying,
                ) + FsLog.kv(
                    "origin" to "session",
                    "reason" to pwrReasonName(reason),
                    "channel" to (tunedChannel?.id ?: "-"),
                )
            Log.i("INNOVA_FS", text)
            FsDiagnostics.appendGlobal(text)
        }

        override fun onPlayerError(error: PlaybackException) {
            val exo = playerRef ?: return
            // Live .ts streams get another try as .m3u8 before the error is surfaced.
            val channel = tunedChannel
            val currentUrl = state.tunedUrl
            if (
                channel != null &&
                currentUrl.contains("/live/") &&
                currentUrl.endsWith(".ts")
            ) {
                // For example, "/live/x/7.ts" becomes "/live/x/7.m3u8".
                val m3u8Url = currentUrl.removeSuffix(".ts") + ".m3u8"
                // The player is reloaded only when noteFormatRetry returns true; otherwise control
                // falls through to errorSink.
                if (state.noteFormatRetry(channel.id, m3u8Url)) {
                    exo.setMediaItem(MediaItem.fromUri(m3u8Url))
                    exo.prepare()
                    exo.playWhenReady = true
                    return
                }
            }
            // With no sink set, the error goes no further than this listener.
            val sink = errorSink
            if (sink != null) {
                sink(error)
            }
        }
    }

    /**
     * Turns reason codes into log labels; a code not listed here, such as 9, gives "REASON_9".
     */
    private fun pwrReasonName(reason: Int): String =
        when (reason) {
            Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> "USER_REQUEST"
            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "AUDIO_FOCUS_LOSS"
            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "AUDIO_BECOMING_NOISY"
            Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> "REMOTE"
            Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> "END_OF_MEDIA_ITEM"
            else -> "REASON_$reason"
        }

    /**
     * The context and preferences are read only when the player is built, so settings changed
     * afterwards do not reach an existing player.
     */
    fun ensurePlayer(context: Context): ExoPlayer {
        val existing = playerRef
        if (existing != null) return existing
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("innova_playback", Context.MODE_PRIVATE)
        // "decoder_hw" defaults to true, which turns extension renderers off.
        val renderersFactory =
            DefaultRenderersFactory(app)
                .setExtensionRendererMode(
                    // Prefer extension (software) decoders when hardware decoding is turned off.
                    if (prefs.getBoolean("decoder_hw", true)) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
                    else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER,
                )
        val exo =
            ExoPlayer.Builder(app, renderersFactory)
                .setLoadControl(
                    PlayerSupport.liveLoadControl(),
                ).build()
        val params = exo.trackSelectionParameters.buildUpon()
        val audioLanguage = PlaybackSettings.audioLanguage(app)
        // A blank language leaves the player's default track choice in place.
        if (audioLanguage.isNotBlank()) {
            params.setPreferredAudioLanguage(audioLanguage)
        }
        val subtitleLanguage = PlaybackSettings.subtitleLanguage(app)
        if (subtitleLanguage.isNotBlank()) {
            params.setPreferredTextLanguage(subtitleLanguage)
        }
        // Subtitles stay enabled unless "subtitle_enabled" has been stored as false.
        if (!prefs.getBoolean("subtitle_enabled", true)) {
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        }
        exo.trackSelectionParameters = params.build()
        // Added once, when the player is created.
        exo.addListener(sessionListener)
        // Assigned after the listener is added; the listener returns early while this is still
        // null.
        playerRef = exo
        state.registerPlayerCreated()
        return exo
    }

    /**
     * Returns false for a blank URL, or when state.tune reports no retune while the player is
     * neither idle nor ended, which leaves the current stream playing; returns true once a media
     * item is loaded.
     */
    fun tune(context: Context, channel: LiveChannel, url: String): Boolean {
        if (url.isBlank()) return false
        val exo = ensurePlayer(context)
        // Updated even when the method returns false without reloading.
        tunedChannel = channel
        val retune = state.tune(channel.id, url)
        if (!retune && exo.playbackState != Player.STATE_IDLE && exo.playbackState != Player.STATE_ENDED) {
            return false
        }
        // Loads state.tunedUrl rather than the url argument, so the URL that LiveSessionState
        // holds is what plays.
        exo.setMediaItem(MediaItem.fromUri(state.tunedUrl))
        exo.prepare()
        exo.playWhenReady = true
        return true
    }

    fun stop() {
        // Stops playback but keeps the player for the next tune.
        playerRef?.stop()
        tunedChannel = null
        state.noteStopped()
    }
}
