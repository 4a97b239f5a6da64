package com.dratatix.player.data

// Wynik importu ustawień. xtreamNeedingPassword to nazwy źródeł Xtream,
// dla których trzeba podać hasło.
data class ImportReport(
    val sourcesAdded: Int,
    val xtreamNeedingPassword: List<String>,
    val epgSourcesAdded: Int,
    val groupsRestored: Int,
    val favoritesRestored: Int,
)
