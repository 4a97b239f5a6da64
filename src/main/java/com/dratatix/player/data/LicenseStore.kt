package com.dratatix.player.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Persists the last known premium state with an HMAC-SHA256 integrity tag so it
 * cannot be cheated by editing SharedPreferences.
 *
 * The signing key is derived from the device key, meaning the cached token is
 * bound to this device — copying the SharedPreferences file to another device
 * will fail signature verification and be ignored.
 *
 * If the deserialised state is unavailable or the tag doesn't match, [load]
 * returns null.
 */
object LicenseStore {

    private const val PREFS = "innova_license"
    private const val KEY_STATE = "premium_state_json"
    private const val KEY_SIG = "premium_state_sig"

    /**
     * Both keys go in one editor batch, so a saved state is always stored with the tag computed
     * over that exact JSON text.
     */
    fun save(context: Context, state: LicenseRules.PremiumState) {
        val json = toJson(state).toString()
        prefs(context).edit()
            .putString(KEY_STATE, json)
            .putString(KEY_SIG, sign(context, json))
            .apply()
    }

    /**
     * Loads and verifies the cached premium state.
     * Returns null if the stored entry is missing, corrupt, or has been tampered with.
     */
    fun load(context: Context): LicenseRules.PremiumState? {
        // A missing state or a missing tag both give null, the same result as a failed check.
        val json = prefs(context).getString(KEY_STATE, null) ?: return null
        val stored = prefs(context).getString(KEY_SIG, null) ?: return null
        // The tag is recomputed over the stored JSON string byte for byte, so any edit, even
        // whitespace, breaks the match.
        if (sign(context, json) != stored) return null   // HMAC check failed → treat as locked.
        // A valid tag on JSON that fails to parse still returns null instead of throwing.
        return try { fromJson(JSONObject(json)) } catch (_: Exception) { null }
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_STATE).remove(KEY_SIG).apply()
    }

    // ── private helpers ───────────────────────────────────────────────────────

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Signing key = SHA-256( deviceKey ).
     */
    private fun sign(context: Context, payload: String): String {
        // The key is derived again on every call, so tags made under a different device key never
        // match here.
        val keyMaterial = DeviceIdentity.deviceKey(context)
        val keyBytes = MessageDigest.getInstance("SHA-256")
            .digest(keyMaterial.toByteArray())
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        return Base64.encodeToString(mac.doFinal(payload.toByteArray()), Base64.NO_WRAP)
    }

    private fun toJson(s: LicenseRules.PremiumState) = JSONObject().apply {
        put("active", s.active)
        put("via", s.via.name)
        put("provider", s.provider.name)
        put("account", s.accountUsername)
        // Writing JSONObject.NULL keeps the key present, which is what the isNull check in
        // fromJson expects.
        put("valid_until", s.validUntilEpochSec ?: JSONObject.NULL)
        put("last4", s.licenseLast4)
        put("checked_at", s.checkedAtEpochSec)
        put("reason", s.reason)
        put("unlimited", s.unlimited)
        put("trial_days_left", s.trialDaysLeft)
        put("trial_expired", s.trialExpired)
    }

    /**
     * Missing fields take defaults, unknown enum names fall back to NONE, and a valid_until of 0
     * or less is read as null.
     */
    private fun fromJson(o: JSONObject) = LicenseRules.PremiumState(
        active             = o.optBoolean("active", false),
        via                = runCatching { LicenseRules.Via.valueOf(o.optString("via", LicenseRules.Via.NONE.name)) }.getOrDefault(LicenseRules.Via.NONE),
        provider           = runCatching { LicenseRules.OwnProvider.valueOf(o.optString("provider", LicenseRules.OwnProvider.NONE.name)) }.getOrDefault(LicenseRules.OwnProvider.NONE),
        accountUsername    = o.optString("account", ""),
        validUntilEpochSec = if (o.isNull("valid_until")) null else o.optLong("valid_until").takeIf { it > 0 },
        licenseLast4       = o.optString("last4", ""),
        checkedAtEpochSec  = o.optLong("checked_at", 0L),
        reason             = o.optString("reason", ""),
        unlimited          = o.optBoolean("unlimited", false),
        trialDaysLeft      = o.optInt("trial_days_left", -1),
        trialExpired       = o.optBoolean("trial_expired", false),
    )
}
