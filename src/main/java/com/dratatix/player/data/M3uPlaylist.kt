/*
 * Parsed items, header EPG URLs and the unnamed-URL count.
 */
package com.dratatix.player.data

data class M3uPlaylist(
    val items: List<M3uItem>,
    val headerEpgUrls: List<String>,
    val skippedLines: Int,
)
