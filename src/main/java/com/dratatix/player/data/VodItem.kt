/*
 * Immutable record for one catalogue title, where year may be null and aliases default to an empty
 * string.
 */
package com.dratatix.player.data

data class VodItem(
    val id: Long,
    val name: String,
    val posterUrl: String,
    val year: Int?,
    val rating: String,
    val containerExtension: String,
    val categoryId: String,
    val aliases: String = "",
)
