package com.dratatix.player.ui

import com.dratatix.player.R
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.XtreamAuthResult
import com.dratatix.player.data.XtreamClient

// ---- Playlist submission ----

internal suspend fun PlaylistsActivity.submitXtream(
    server: String, username: String, password: String,
    name: String, normalized: String,
) {
    val client = XtreamClient()
    val result = client.authenticate(server, username, password) { msg -> sourceDiagnostic(msg) }
    // Busy is cleared before branching so every outcome, success or error, releases the form.
    setBusy(false)

    when (result) {
        is XtreamAuthResult.Success -> {
            // The source is stored only after the server accepted the credentials.
            SourcesStore.addXtream(
                this, name.ifBlank { username }, server, username, password,
            )
            LicenseManager.validateOwnAccountAsync(this, normalized, result.profile)
            goHome()
        }
        // Each failure keeps the user on this screen with a specific message.
        XtreamAuthResult.AuthRejected  -> showError(R.string.error_auth_rejected)
        XtreamAuthResult.Unreachable   -> showError(R.string.error_unreachable)
        XtreamAuthResult.Unrecognized  -> showError(R.string.error_unrecognized)
    }
}
