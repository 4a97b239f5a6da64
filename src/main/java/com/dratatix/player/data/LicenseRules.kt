/*
 * Decides premium entitlement in three ways: it recognises account hosts by hashing a host and
 * each parent domain with SHA-256 and matching a fixed table, it builds and checks INNV- keys
 * whose last character is a checksum over a 32-symbol alphabet, and it judges whether a
 * PremiumState still grants premium at a given epoch second. The object holds no mutable state, so
 * calls may come in any order. The time checks take the current time as a parameter, and each
 * reads validUntilEpochSec under its own rule per Via.
 */
package com.dratatix.player.data

import java.security.MessageDigest

/**
 * Reglas de licencia de INNV-PLUS: detección de hosts de cuenta IPTV propia
 * (StellaTV / CTVK3), formato y carácter de control de las claves INNV- y
 * efectividad del estado premium.
 */
object LicenseRules {

    /** Proveedor de licencia propia. */
    enum class OwnProvider(val serverName: String) { STELLA("stella"), CTVK3("ctvk3"), NONE("") }
    /** Origen de la licencia efectiva. */
    enum class Via { NONE, OWN_ACCOUNT, PAID_KEY, TRIAL }

    /**
     * Seven days in seconds, 604800.
     */
    const val GRACE_SECONDS: Long = 7L * 24 * 60 * 60
    /**
     * Has 32 symbols, so an index sum taken modulo 32 always lands on one of them.
     */
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Hashes SHA-256 de los hosts propios, por proveedor. */
    private val FALLBACK_HOST_HASHES = mapOf(
        "2d6af88bc1be7ec8729958adb5e6bf9f977b11e9f60302483b507faacfebbaff" to OwnProvider.STELLA,
        "218e0bc31f0f1c8d6c09c0fe88c17f71aed6f2e6caf1dc799a97d1695c5281d5" to OwnProvider.STELLA,
        "6a0027244b57906663ee733d61bb592ec0723937db686a1ae25153be51cd6efa" to OwnProvider.CTVK3,
        "48a65f1ea5b66650fc6b7ebae43b45f9fa5e0559fff238b7fbbfc0cb7350686c" to OwnProvider.CTVK3,
        "b47de2273eea0588402861ce6635161bb813daed256b9e97790a6302c443a3bd" to OwnProvider.CTVK3,
    )

    /**
     * Estado de licencia de la app:
     *  - [active]: hay una licencia vigente.
     *  - [unlimited]: flag de desbloqueo total (ver [isUnlimitedQualified]).
     *  - [trialExpired]: el trial ha vencido.
     *  - [trialDaysLeft]: días restantes del trial, -1 si no se conocen.
     */
    data class PremiumState(
        val active: Boolean = false,
        val via: Via = Via.NONE,
        val provider: OwnProvider = OwnProvider.NONE,
        val accountUsername: String = "",
        /** Vencimiento en segundos epoch; null = sin fecha conocida. */
        val validUntilEpochSec: Long? = null,
        val licenseLast4: String = "",
        val checkedAtEpochSec: Long = 0,
        val reason: String = "",
        val unlimited: Boolean = false,
        val trialDaysLeft: Int = -1,
        val trialExpired: Boolean = false,
    )

    fun providerForHost(hostOrUrl: String): OwnProvider {
        val host = hostOrUrl.trim().lowercase()
            .substringAfter("://")
            .substringBefore("/")
            .substringBefore(":")
            .trimEnd('.')
        // Tries "a.b.example.com", then "b.example.com", then "example.com", then "com". The first
        // hash found in the table wins, so a more specific host takes priority over its parents.
        var h = host
        // Prueba el host y cada dominio padre
        while (h.isNotBlank()) {
            FALLBACK_HOST_HASHES[sha256Hex(h)]?.let { return it }
            val dot = h.indexOf('.')
            // A label with no dot left is the last one tried, and the loop ends after it.
            if (dot < 0) break
            h = h.substring(dot + 1)
        }
        return OwnProvider.NONE
    }

    fun isOwnHost(hostOrUrl: String): Boolean = providerForHost(hostOrUrl) != OwnProvider.NONE

    /**
     * NONE is the only provider that does not qualify.
     */
    fun providerIsQualified(provider: OwnProvider): Boolean = provider != OwnProvider.NONE

    /** Desbloqueo total: solo cuenta propia activa con flag unlimited. */
    fun isUnlimitedQualified(state: PremiumState?): Boolean =
        state != null && state.active && state.via == Via.OWN_ACCOUNT && state.unlimited

    /**
     * Removes spaces only, and only after upper-casing, so dashes survive for the later format
     * checks.
     */
    fun normalizeKey(raw: String): String = raw.trim().uppercase().replace(" ", "")

    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns negative bytes into 0..255, giving 64 lowercase hex digits in
        // the same form as the table keys.
        return bytes.joinToString("") { "%02x".format(0xff and it.toInt()) }
    }

    /** Carácter de control: suma de los índices en [ALPHABET], módulo 32. */
    fun checkChar(body11: String): Char {
        // Example: the body "AAAAAAAAAAA" has every index at 0, so the sum is 0 and the check
        // character is 'A'.
        val sum = body11.sumOf { ALPHABET.indexOf(it) }
        return ALPHABET[sum % 32]
    }

    /** Construye la clave INNV-XXXX-XXXX-XXXX a partir del cuerpo de 11 caracteres. */
    fun keyFromBody(body11: String): String {
        val body = body11.uppercase()
        // Rejects input before the checksum is taken, so every character has a real index in
        // ALPHABET.
        require(body.length == 11 && body.all { it in ALPHABET }) { "bad body" }
        val full = body + checkChar(body)
        // The 12 characters are split 4-4-4, so the body above gives "INNV-AAAA-AAAA-AAAA".
        return "INNV-" + full.substring(0, 4) + "-" + full.substring(4, 8) + "-" + full.substring(8, 12)
    }

    /** Comprueba el formato INNV-XXXX-XXXX-XXXX, el alfabeto y el carácter de control. */
    fun isValidKey(raw: String): Boolean {
        val key = normalizeKey(raw)
        if (!key.startsWith("INNV-")) return false
        // The length and alphabet checks run on the body with its dashes removed.
        val body = key.removePrefix("INNV-").replace("-", "")
        if (body.length != 12) return false
        if (!body.all { it in ALPHABET }) return false
        // Also checks where the dashes sit: "INNV-AAAAAA-AA-AAAA" passes the length check but
        // fails here.
        val parts = key.removePrefix("INNV-").split("-")
        if (parts.size != 3 || parts.any { it.length != 4 }) return false
        return checkChar(body.substring(0, 11)) == body[11]
    }

    /**
     * Efectividad premium: clave pagada siempre; cuenta propia hasta el
     * vencimiento más [GRACE_SECONDS]; trial hasta el vencimiento.
     */
    fun isPremiumEffective(state: PremiumState?, nowEpochSec: Long): Boolean {
        // An inactive or null state never counts, whatever its Via.
        if (state == null || !state.active) return false
        return when (state.via) {
            Via.PAID_KEY -> true
            Via.OWN_ACCOUNT -> {
                // For an account with validUntil 1000, premium holds up to and including second
                // 605800.
                val validUntil = state.validUntilEpochSec ?: return true // sin fecha: vigente
                nowEpochSec <= validUntil + GRACE_SECONDS
            }
            Via.TRIAL -> {
                // A trial without a date is never effective, unlike an own account without one.
                val until = state.validUntilEpochSec ?: return false
                nowEpochSec <= until
            }
            Via.NONE -> false
        }
    }

    /** Días (redondeo arriba) de trial restantes; -1 si no es trial o no hay fecha. */
    fun trialDaysLeft(state: PremiumState?, nowEpochSec: Long): Int {
        if (state == null || state.via != Via.TRIAL) return -1
        val dl = state.trialDaysLeft
        // A stored day count takes precedence over one computed from the date.
        if (dl >= 0) return dl
        val until = state.validUntilEpochSec ?: return -1
        val left = until - nowEpochSec
        if (left <= 0) return 0
        // Rounds up: 90000 seconds left gives (90000+86399)/86400 = 2, and 86400 seconds gives
        // exactly 1.
        return ((left + 86399) / 86400).toInt()
    }

    /** ¿Cuenta propia vencida pero dentro de la gracia de 7 días? */
    fun isInGrace(state: PremiumState?, nowEpochSec: Long): Boolean {
        if (state == null || !state.active || state.via != Via.OWN_ACCOUNT) return false
        val validUntil = state.validUntilEpochSec ?: return false
        // This is exactly the window after expiry in which isPremiumEffective still returns true
        // for OWN_ACCOUNT.
        return nowEpochSec > validUntil && nowEpochSec <= validUntil + GRACE_SECONDS
    }
}
