package com.dratatix.player.ui

/** Renders the pairing QR bitmap for [url]; leaves the view untouched if encoding fails. */
internal suspend fun PlaylistsActivity.renderPairing(url: String) {
    // The code is 512 px square; on null, any previously shown image stays.
    val bmp = PlaylistsActivity.qrBitmap(url, 512) ?: return
    binding.rbPairQr.setImageBitmap(bmp)
}
