/*
 * Immutable value describing one series episode, with its season and number.
 */
package com.dratatix.player.data

data class Episode(
    val id: String,
    val number: Int,
    val title: String,
    val season: Int,
    val containerExtension: String,
    val duration: String
)
