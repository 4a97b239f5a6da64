package com.dratatix.player.data

import java.text.Normalizer
import kotlin.text.Regex

/**
 * 18+ ("adult") content detection.
 *
 * The rule is a small, explicit indicator list tested as independent substrings against a folded
 * (accent-stripped, lowercased) name, plus a token match for "sex".
 */
object AdultContent {

    /** Normalizes a name for matching: strip combining marks (diacritics), then lowercase.
     *  So "Pähe" → "pahe". */
    fun normalize(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()

    // Substring indicators matched against the folded name.
    //   - "sexo" is matched as a substring.
    //   - "sex" is matched only as a token split on characters other than a-z, 0-9 and "+", so
    //     words such as "sensual" or "essex" do not match.
    private val SUBSTRING_PATTERNS = listOf(
        "adult",   // Adult, Adults, Adulto(s)…
        "xxx",     // XXX
        "18+",     // 18+ adult marker
        "erot",    // Erotic, Eroticos…
        "porn",    // Porno, Porn…
        "mature",  // Mature content…
    )

    /**
     * Returns true when [name] looks like a 18+/adult category. Blank names are never adult.
     */
    fun isAdultCategoryName(name: String): Boolean {
        // Blank input returns before normalizing, so "" or "   " is never adult.
        if (name.isBlank()) return false
        val n = normalize(name)
        // Each indicator is checked independently. Example: "Erótico 18+" folds to "erotico 18+",
        // which matches both "erot" and "18+".
        if (SUBSTRING_PATTERNS.any { n.contains(it) }) return true
        // "sexo" matches anywhere in the folded name, with no token boundary.
        if (n.contains("sexo")) return true
        // "sex" only as its own token (prevents sensual/essex false positives).
        return n.split(Regex("[^a-z0-9+]+")).any { it == "sex" }
    }

    /** Category ids whose name is adult (per [isAdultCategoryName]), from a server category list. */
    fun adultCategoryIds(categories: List<XtreamCategory>): Set<String> =
        categories.filter { isAdultCategoryName(it.name) }.map { it.id }.toSet()

    /**
     * Ids of the rows whose category is one of [adultCategoryIds]. Generic over any row type.
     */
    fun <T> adultIdsOf(
        rows: List<T>,
        adultCategoryIds: Set<String>,
        idOf: (T) -> Long,
        categoryOf: (T) -> String,
    ): Set<Long> {
        // An empty id set or empty row list returns early without calling idOf or categoryOf.
        if (adultCategoryIds.isEmpty() || rows.isEmpty()) return emptySet()
        // Duplicate ids among matching rows collapse into one entry.
        return rows.filter { categoryOf(it) in adultCategoryIds }.mapTo(HashSet()) { idOf(it) }
    }
}
