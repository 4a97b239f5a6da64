/*
 * Immutable data class in which only the two epoch-second timestamps are nullable, and the
 * connection counts and port are held as strings.
 */
package com.dratatix.player.data

data class XtreamProfile(
    val username: String,
    val status: String,
    val expDateEpochSeconds: Long?,
    val createdAtEpochSeconds: Long?,
    val maxConnections: String,
    val activeConnections: String,
    val serverUrl: String,
    val serverPort: String,
    val serverProtocol: String,
    val timezone: String,
)
