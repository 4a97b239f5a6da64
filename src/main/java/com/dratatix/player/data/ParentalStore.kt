package com.dratatix.player.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray

/**
 * Control parental de la app: bloqueo por sección (Live TV / Movies / Series / Radio / Cameras)
 * y por categoría, protegido por un PIN local.
 *
 * Mientras no haya PIN propio se acepta el PIN por defecto ([DEFAULT_ADULT_PIN]).
 * Verificar el PIN desbloquea por un tiempo acotado ([UNLOCK_TTL_MS]).
 */
object ParentalStore {

    private const val PREFS = "innova_parental"
    private const val KEY_HASH = "pin_hash"
    private const val KEY_SALT = "pin_salt"
    private const val KEY_SECTIONS = "blocked_sections"
    private const val KEY_CATEGORIES = "blocked_categories"
    private const val KEY_REQUIRE_AT_START = "require_at_start"
    private const val KEY_UNLOCKED_AT = "unlocked_at_ms"
    // Desbloqueo válido por 30 minutos desde la última verificación del PIN.
    private const val UNLOCK_TTL_MS = 30L * 60L * 1000L

    // Secciones del menú inicial bloqueables.
    const val SECTION_LIVE = "live"
    const val SECTION_MOVIES = "movies"
    const val SECTION_SERIES = "series"
    const val SECTION_RADIO = "radio"
    const val SECTION_CAMERAS = "cameras"

    // PIN por defecto mientras no se configure uno propio.
    const val DEFAULT_ADULT_PIN = "1234"

    /**
     * This is true whenever no hash is stored, including right after clearPin.
     */
    fun usesDefaultPin(context: Context): Boolean = !hasPin(context)
    /**
     * Once a custom PIN exists, DEFAULT_ADULT_PIN no longer verifies.
     */
    fun verifyEffectivePin(context: Context, pin: String): Boolean = if (hasPin(context)) verifyPin(context, pin) else pin == DEFAULT_ADULT_PIN

    fun hasPin(context: Context): Boolean = prefs(context).getString(KEY_HASH, null) != null

    /** Crea o cambia el PIN: guarda sal + hash y marca el desbloqueo. */
    fun setPin(context: Context, pin: String) {
        val salt = ByteArray(16)
        // A fresh 16-byte salt on each call means the same PIN saved twice stores different
        // hashes.
        SecureRandom().nextBytes(salt)
        val saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP)
        prefs(context).edit()
            .putString(KEY_SALT, saltB64)
            .putString(KEY_HASH, hash(saltB64, pin))
            .apply()
        // Setting a PIN counts as a verification, so the unlock window starts now.
        markUnlocked(context)
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        // Both salt and hash must be stored, or no PIN verifies.
        val saltB64 = prefs(context).getString(KEY_SALT, null) ?: return false
        val stored = prefs(context).getString(KEY_HASH, null) ?: return false
        return hash(saltB64, pin) == stored
    }

    /**
     * This also wipes blocks, the start requirement and the unlock time, so a later PIN starts
     * with nothing blocked.
     */
    fun clearPin(context: Context) {
        prefs(context).edit()
            .remove(KEY_SALT)
            .remove(KEY_HASH)
            .remove(KEY_SECTIONS)
            .remove(KEY_CATEGORIES)
            .remove(KEY_REQUIRE_AT_START)
            .remove(KEY_UNLOCKED_AT)
            .apply()
    }

    fun blockedSections(context: Context): Set<String> = readStringSet(context, KEY_SECTIONS)
    fun setBlockedSections(context: Context, sections: Set<String>) = writeStringSet(context, KEY_SECTIONS, sections)

    /** Categorías bloqueadas guardadas como nombres en minúscula. */
    fun blockedCategoryNames(context: Context): Set<String> = readStringSet(context, KEY_CATEGORIES)
    /**
     * Names are lowercased on write, so any lookup must lowercase the name it compares.
     */
    fun setBlockedCategoryNames(context: Context, names: Set<String>) =
        writeStringSet(context, KEY_CATEGORIES, names.map { it.lowercase() }.toSet())

    /**
     * Without a custom PIN, no section counts as blocked.
     */
    fun isSectionBlocked(context: Context, section: String): Boolean =
        hasPin(context) && section in blockedSections(context)

    /** Si hay que pedir el PIN al iniciar la app. */
    fun requireAtStart(context: Context): Boolean = hasPin(context) && prefs(context).getBoolean(KEY_REQUIRE_AT_START, false)
    fun setRequireAtStart(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_REQUIRE_AT_START, value).apply()

    /** Sin PIN propio siempre está desbloqueado; con PIN, depende del desbloqueo temporal
     *  ([UNLOCK_TTL_MS]). */
    fun isUnlocked(context: Context): Boolean {
        if (!hasPin(context)) return true
        return isAdultUnlocked(context)
    }

    fun isAdultUnlocked(context: Context): Boolean {
        val at = prefs(context).getLong(KEY_UNLOCKED_AT, 0L)
        // A value of 0 means never unlocked or locked again; e.g. unlocked at 1,000,000 ms stays
        // open until just before 2,800,000 ms (TTL 1,800,000).
        return at > 0L && System.currentTimeMillis() - at < UNLOCK_TTL_MS
    }

    fun markUnlocked(context: Context) {
        prefs(context).edit().putLong(KEY_UNLOCKED_AT, System.currentTimeMillis()).apply()
    }

    fun lock(context: Context) {
        prefs(context).edit().remove(KEY_UNLOCKED_AT).apply()
    }

    private fun hash(saltB64: String, pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The salt is hashed in its Base64 text joined to the PIN by ':', and changing this format
        // invalidates every stored hash.
        val data = (saltB64 + ":" + pin).toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(md.digest(data), Base64.NO_WRAP)
    }

    private fun readStringSet(context: Context, key: String): Set<String> {
        val raw = prefs(context).getString(key, null) ?: return emptySet()
        return try {
            val array = JSONArray(raw)
            // Blank items are skipped, and a malformed stored value reads as an empty set.
            buildSet { for (i in 0 until array.length()) { val s = array.optString(i); if (s.isNotBlank()) add(s) } }
        } catch (_: Exception) { emptySet() }
    }

    private fun writeStringSet(context: Context, key: String, values: Set<String>) {
        val array = JSONArray()
        values.forEach { array.put(it) }
        prefs(context).edit().putString(key, array.toString()).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
