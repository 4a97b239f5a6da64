/*
 * Data class of four strings whose equals and hashCode compare all four fields, password included.
 */
package com.dratatix.player.data

data class XtreamSource(
    val name: String,
    val server: String,
    val username: String,
    val password: String,
)
