/*
 * Routes a trailer URL to a player. YouTube links open the in-app trailer player with the
 * extracted video id. Any other URL plays directly in PlayerActivity, with the trailer label added
 * to the title.
 */
package com.dratatix.player.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dratatix.player.R
import com.dratatix.player.data.TrailerLinks

/** Ouvre un trailer : YouTube in-app, sinon lecteur vidéo (URL directe). */
object TrailerActions {

    fun open(activity: AppCompatActivity, trailerUrl: String, title: String) {
        if (trailerUrl.isBlank()) return
        if (TrailerLinks.isYouTube(trailerUrl)) {
            val videoId = TrailerLinks.videoId(trailerUrl)
            // A YouTube link with no usable video id shows an error toast instead of falling back
            // to direct playback.
            if (videoId.isNullOrBlank()) {
                Toast.makeText(activity, R.string.trailer_error, Toast.LENGTH_LONG).show()
                return
            }
            activity.startActivity(TrailerPlayerActivity.intent(activity, videoId, title))
        } else {
            PlayerActivity.start(activity, trailerUrl, "$title · ${activity.getString(R.string.action_trailer)}")
        }
    }
}
