/*
 * Talks to a licence server over HTTP for device registration, account validation, source
 * qualification, key activation, status checks and playlist pickup, always sending the
 * X-Device-Key header. Each public suspend method runs on the IO dispatcher and walks the base
 * URLs in order. A base is abandoned only when the request throws, so any HTTP answer, even a 401
 * or 500, ends the walk. Responses are turned into small reply objects by parseReply, parsePremium
 * and parsePlaylists, which share parseTime for timestamps. When every base throws, the method
 * returns null.
 */
package com.dratatix.player.data

import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente del Servicio de Licencias.
 * Siempre URL + X-Device-Key. Multi-base:
 * 443 primero, fallback a la IP por puerto; el fallback NO gatilla con 401.
 */
class LicenseClient {

    /**
     * A licence answer from the server; httpCode keeps the raw status, so callers must check it,
     * because an error code still produces a Reply rather than null.
     */
    data class Reply(
        val httpCode: Int,
        val state: LicenseRules.PremiumState?,   // null si no hubo respuesta parseable
        val reason: String = "",
        val serverTimeEpochSec: Long = 0L        // reloj del servidor
    )

    /**
     * The answer to qualifySource; accountActive keeps three states (true, false, unknown) because
     * the server may send null.
     */
    data class QualifyReply(
        val httpCode: Int,
        val qualifies: Boolean,
        val provider: LicenseRules.OwnProvider,
        val accountActive: Boolean?,
        val ownHostsVersion: Int = 0
    )

    /**
     * One client shared by every call, so a dead base costs at most about 6 seconds to connect
     * plus 8 to read before the next base is tried.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    // innova.license.base points the client at another licence server (this machine's stand-in in tests).
    private val bases = System.getProperty("innova.license.base")?.let { listOf(it) } ?: listOf(
        "https://license-api.example/v1",
        "http://203.0.113.10:8798/v1"
    )

    /**
     * Posts the device identity to the registration path through call; the key travels both in the
     * body and in the header.
     */
    suspend fun register(
        deviceId: String, deviceKey: String, platform: String, appVersion: String, model: String
    ): Reply? = call(
        "/devices/register", deviceKey, JSONObject()
            .put("device_id", deviceId).put("device_key", deviceKey)
            .put("platform", platform).put("app_version", appVersion).put("model", model)
    )

    /**
     * A missing expiry is sent as an explicit JSON null, not left out, so the server always
     * receives an exp_date field.
     */
    suspend fun validateAccount(
        deviceId: String, deviceKey: String, provider: LicenseRules.OwnProvider,
        accountUsername: String, status: String, expDateEpochSec: Long?
    ): Reply? = call(
        "/license/validate-account", deviceKey, JSONObject()
            .put("device_id", deviceId).put("provider", provider.serverName)
            .put("account_username", accountUsername).put("status", status)
            .put("exp_date", expDateEpochSec ?: JSONObject.NULL)
    )

    /** Pregunta al servidor si el host:puerto es fuente Stella/CTVK3 reconocida. */
    suspend fun qualifySource(deviceId: String, deviceKey: String, host: String, port: Int?, username: String): QualifyReply? =
        withContext(Dispatchers.IO) {
            // Built once, outside the loop, so every base receives the same body.
            val body = JSONObject().put("device_id", deviceId).put("host", host)
                .put("port", port ?: JSONObject.NULL).put("username", username)
            // Unlike call, a malformed JSON body throws inside this try, so the loop moves on to
            // the next base instead of returning an empty reply.
            for (base in bases) {
                try {
                    http.newCall(
                        Request.Builder().url("$base/license/qualify-source")
                            .header("X-Device-Key", deviceKey)
                            .post(body.toString().toRequestBody("application/json".toMediaType()))
                            .build()
                    ).execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        // An empty body counts as not qualifying: provider NONE, active unknown,
                        // hosts version 0, with the status code kept.
                        if (text.isBlank()) return@withContext QualifyReply(resp.code, false, LicenseRules.OwnProvider.NONE, null)
                        val o = JSONObject(text)
                        // Any provider string other than the two known ones, or a missing one,
                        // maps to NONE.
                        val provider = when (o.optString("provider", "")) {
                            "stella" -> LicenseRules.OwnProvider.STELLA
                            "ctvk3" -> LicenseRules.OwnProvider.CTVK3
                            else -> LicenseRules.OwnProvider.NONE
                        }
                        // account_active puede venir null: se conserva null en vez de
                        // convertirlo a false.
                        val active = if (o.isNull("account_active")) null
                            else o.optBoolean("account_active")
                        // Missing fields fall back to qualifies false and version 0.
                        return@withContext QualifyReply(
                            resp.code, o.optBoolean("qualifies", false), provider,
                            active, o.optInt("own_hosts_version", 0)
                        )
                    }
                } catch (_: Exception) {
                    continue
                }
            }
            // Reached only when every base threw.
            null
        }

    /**
     * The key is normalised by LicenseRules before it is sent, so callers may pass it as the user
     * typed it.
     */
    suspend fun activateKey(deviceId: String, deviceKey: String, licenseKey: String): Reply? = call(
        "/license/activate-key", deviceKey, JSONObject()
            .put("device_id", deviceId).put("license_key", LicenseRules.normalizeKey(licenseKey))
    )

    /**
     * The device id is put into the query string as given, with no encoding step in this method.
     */
    suspend fun status(deviceId: String, deviceKey: String): Reply? = withContext(Dispatchers.IO) {
        for (base in bases) {
            try {
                http.newCall(
                    Request.Builder().url("$base/license/status?device_id=$deviceId")
                        .header("X-Device-Key", deviceKey).get().build()
                ).execute().use { resp ->
                    return@withContext parseReply(resp.code, resp.body?.string().orEmpty())
                }
            } catch (_: Exception) {
                continue
            }
        }
        null
    }

    /**
     * Shared POST path for register, validateAccount and activateKey; the first base that answers
     * wins, whatever its status code.
     */
    private suspend fun call(path: String, deviceKey: String, body: JSONObject): Reply? =
        withContext(Dispatchers.IO) {
            for (base in bases) {
                try {
                    http.newCall(
                        Request.Builder().url(base + path)
                            .header("X-Device-Key", deviceKey)
                            .post(body.toString().toRequestBody("application/json".toMediaType()))
                            .build()
                    ).execute().use { resp ->
                        return@withContext parseReply(resp.code, resp.body?.string().orEmpty())
                    }
                } catch (_: Exception) {
                    // fallback al siguiente base
                }
            }
            null
        }

    /**
     * Never throws. A blank or unparseable body gives Reply(code, null), so the caller still gets
     * the status code.
     */
    private fun parseReply(code: Int, text: String): Reply {
        if (text.isBlank()) return Reply(code, null)
        return try {
            val o = JSONObject(text)
            val premium = o.optJSONObject("premium")
            val state = premium?.let { parsePremium(it) }
            // With a premium object present, the reason comes from it, even if empty; otherwise
            // the top-level error is used. For example, {"error":"bad_key"} gives state null and
            // reason "bad_key".
            Reply(
                code, state,
                reason = premium?.optString("reason", "") ?: o.optString("error", ""),
                serverTimeEpochSec = parseTime(o.optString("server_time", ""))
            )
        } catch (_: Exception) { Reply(code, null) }
    }

    /**
     * checkedAtEpochSec uses the device clock, while the server clock goes separately into
     * Reply.serverTimeEpochSec.
     */
    private fun parsePremium(o: JSONObject): LicenseRules.PremiumState = LicenseRules.PremiumState(
        active = o.optBoolean("active", false),
        via = when (o.optString("via", "none")) {
            "trial" -> LicenseRules.Via.TRIAL
            "own_account" -> LicenseRules.Via.OWN_ACCOUNT
            "paid_key" -> LicenseRules.Via.PAID_KEY
            else -> LicenseRules.Via.NONE
        },
        provider = when (o.optString("provider", "")) {
            "stella" -> LicenseRules.OwnProvider.STELLA
            "ctvk3" -> LicenseRules.OwnProvider.CTVK3
            else -> LicenseRules.OwnProvider.NONE
        },
        accountUsername = o.optString("account_username", ""),
        validUntilEpochSec = parseTime(o.optString("valid_until", "")).takeIf { it > 0 },
        licenseLast4 = o.optString("license_key_last4", ""),
        checkedAtEpochSec = System.currentTimeMillis() / 1000,
        reason = o.optString("reason", ""),
        // Reasons sin vencimiento: free perpetuo por fuente.
        unlimited = o.optBoolean("unlimited", false) || o.optString("reason", "") == "qualified_source",
        trialDaysLeft = if (o.has("trial_days_left") && !o.isNull("trial_days_left"))
            o.optInt("trial_days_left", -1) else -1,
        trialExpired = o.optBoolean("trial_expired", false)
    )

    /**
     * The httpCode lets callers tell an empty playlist list from a failed request.
     */
    data class PlaylistsReply(val httpCode: Int, val playlists: List<WebPlaylistPickup.WebPlaylist>)

    /**
     * Accepts a plain number as epoch seconds, so "120" gives 120; anything else is parsed as an
     * ISO timestamp.
     */
    private fun parseTime(raw: String): Long {
        // admite epoch-segundos o ISO8601; 0 si no se puede interpretar.
        val s = raw.trim()
        // The literal "null" is checked because optString can return that text for a JSON null
        // value.
        if (s.isEmpty() || s == "null") return 0L
        s.toLongOrNull()?.let { return it }
        // Whatever Instant.parse rejects gets a second try with OffsetDateTime, and 0 means
        // unknown. For this reason parsePremium turns 0 into a null validity.
        return try { Instant.parse(s).epochSecond } catch (_: Exception) {
            try { OffsetDateTime.parse(s).toEpochSecond() } catch (_: Exception) { 0L }
        }
    }

    /**
     * Same base walk as status, but the body is read as a playlist list.
     */
    suspend fun playlists(deviceId: String, deviceKey: String): PlaylistsReply? =
        withContext(Dispatchers.IO) {
            for (base in bases) {
                try {
                    http.newCall(
                        Request.Builder().url("$base/devices/playlists?device_id=$deviceId")
                            .header("X-Device-Key", deviceKey).get().build()
                    ).execute().use { resp ->
                        return@withContext parsePlaylists(resp.code, resp.body?.string().orEmpty())
                    }
                } catch (_: Exception) { continue }
            }
            null
        }

    /**
     * Never throws; every failure collapses to an empty list with the original status code.
     */
    private fun parsePlaylists(code: Int, text: String): PlaylistsReply {
        // A non-2xx answer is not parsed at all, even when it has a body.
        if (code !in 200..299 || text.isBlank()) return PlaylistsReply(code, emptyList())
        return try {
            val arr = JSONObject(text).optJSONArray("playlists") ?: return PlaylistsReply(code, emptyList())
            // Array entries that are not objects become null and are then dropped, so the result
            // may be shorter than the array. Missing fields become empty strings, and delivered
            // becomes false.
            PlaylistsReply(code, List(arr.length()) { i ->
                val o = arr.optJSONObject(i) ?: return@List null
                WebPlaylistPickup.WebPlaylist(
                    id = o.optString("id", ""), name = o.optString("name", ""),
                    kind = o.optString("kind", ""), server = o.optString("server", ""),
                    username = o.optString("username", ""), password = o.optString("password", ""),
                    url = o.optString("url", ""), delivered = o.optBoolean("delivered", false)
                )
            }.filterNotNull())
        } catch (_: Exception) { PlaylistsReply(code, emptyList()) }
    }
}
