/*
 * Bundles one item's display strings and identifiers with its FavoriteEntry in a single value.
 */
package com.dratatix.player.ui

import com.dratatix.player.data.FavoriteEntry

/**
 * Generated equals, hashCode and copy() cover all eight properties, favoriteEntry included.
 */
data class HeroData(
    val type: String,
    val id: Long,
    val title: String,
    val imageUrl: String,
    val posterUrl: String,
    val rating: String,
    val metaText: String,
    val favoriteEntry: FavoriteEntry
)
