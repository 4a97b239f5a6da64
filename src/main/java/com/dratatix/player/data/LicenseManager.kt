/*
 * Decides whether the device holds premium access and keeps that decision cached, by combining
 * server calls through LicenseClient with the local PremiumState held in LicenseStore. Every
 * server-facing method first calls registerFresh to get a device id and key, then calls one
 * endpoint; when the answer is missing or not 2xx it falls back to local rules or to the cached
 * state. Own-account premium comes from Xtream or M3U sources (qualifyDetailed →
 * validateOwnAccount or qualifyM3uSource), paid premium from activateKey, and revalidateSources
 * and checkNow re-run those paths over SourcesStore. Most writers re-read the cache first so that
 * an active paid key is never replaced by an own-account state.
 */
package com.dratatix.player.data

import android.content.Context
import android.os.Build
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Licence flow on the device side, over LicenseClient (HTTP) and LicenseStore (cache).
 * Where the server gives no usable answer, callers fall back to the cached PremiumState.
 */
object LicenseManager {

    /**
     * One LicenseClient instance shared by every call in this object.
     */
    private val client = LicenseClient()

    /**
     * Epoch seconds, the same unit as validUntilEpochSec and checkedAtEpochSec, so values from
     * here compare directly with stored expiries.
     */
    fun nowSec(): Long = System.currentTimeMillis() / 1000

    /** Cached local state (cheap, no network). Null entitlement -> free. */
    fun cachedState(context: Context): LicenseRules.PremiumState? = LicenseStore.load(context)

    /**
     * Each of these reads LicenseStore again on every call rather than keeping a copy, so they
     * always reflect the last save.
     */
    fun isPremium(context: Context): Boolean = LicenseRules.isPremiumEffective(cachedState(context), nowSec())
    fun isInGrace(context: Context): Boolean = LicenseRules.isInGrace(cachedState(context), nowSec())
    fun sourceLimit(context: Context): Int = SourcesStore.sourceLimit(isPremium(context))

    /**
     * Register the device. On a `device_key_collision` (409) the per-app key is regenerated and the
     * registration retried, up to five times. Returns the (deviceId, deviceKey) pair to use.
     */
    private suspend fun registerFresh(context: Context): Pair<String, String> {
        // The device id stays fixed across retries; only the key is replaced.
        val deviceId = DeviceIdentity.deviceId(context)
        var key = DeviceIdentity.deviceKey(context)
        var attempts = 0
        while (true) {
            // Any other answer ends the loop, including a null response or an error code, so
            // callers always get an id and key even when registration did not succeed.
            val r = client.register(deviceId, key, platform(context), appVersion(context), model())
            // attempts < 5 allows five regenerations, so register is called at most six times; a
            // sixth collision returns the last regenerated key.
            if (r != null && r.httpCode == 409 && r.reason == "device_key_collision" && attempts < 5) {
                key = DeviceIdentity.regenerateDeviceKey(context)   // collision → regenerate & retry
                attempts++
                continue
            }
            return Pair(deviceId, key)
        }
    }

    /** May the user add a source under the current limit (an update of an existing one is never blocked). */
    fun canAddNewSource(context: Context, isUpdateOfExisting: Boolean): Boolean {
        if (isUpdateOfExisting) return true
        // Example: limit 3 with 3 saved sources gives 3 < 3, false, so a new source is refused.
        val current = SourcesStore.all(context).size
        return current < sourceLimit(context)
    }

    // ---- provider qualification -------------------------------------------

    /** host (+ optional explicit port) of a server string for qualification. */
    fun hostAndPort(urlOrServer: String): Pair<String, Int?> {
        // A string that fails to parse falls through to the plain string slicing below.
        val uri = try { URI(XtreamClient.normalizeBase(urlOrServer)) } catch (_: Exception) { null }
        // A trailing dot is removed so "Host.TV." and "host.tv" give the same host.
        val host = uri?.host?.lowercase()?.trimEnd('.')
            ?: urlOrServer.trim().lowercase().substringAfter("://").substringBefore("/").substringBefore(":")
        // URI reports -1 for an unset port, which becomes null; the fallback path never yields a
        // port.
        val port = uri?.port?.takeIf { it > 0 }
        return Pair(host, port)
    }

    /** Result of a qualification check: the detected provider AND whether the server was reachable to answer. */
    data class QualifyResult(val provider: LicenseRules.OwnProvider, val fromServer: Boolean)

    /**
     * Server-side qualification. Falls back to [LicenseRules.providerForHost] when the server gives no
     * usable answer — and reports that it did NOT come from the server.
     */
    suspend fun qualifyDetailed(context: Context, hostOrUrl: String, username: String?): QualifyResult {
        val (host, port) = hostAndPort(hostOrUrl)
        try {
            // A throw from registration or from the qualify call is caught below and leads to the
            // local fallback.
            val (deviceId, deviceKey) = registerFresh(context)
            val res = client.qualifySource(deviceId, deviceKey, host, port, username.orEmpty())
            if (res != null && res.httpCode in 200..299) {
                // A 2xx answer that does not qualify still counts as a server answer, with
                // provider NONE and fromServer true; revalidateSources relies on this to drop
                // premium.
                return QualifyResult(if (res.qualifies) res.provider else LicenseRules.OwnProvider.NONE, fromServer = true)
            }
        } catch (_: Exception) {}
        /**
         * The local rule gets the raw input, not the extracted host.
         */
        return QualifyResult(LicenseRules.providerForHost(hostOrUrl), fromServer = false)
    }

    /** Convenience: just the provider (see [qualifyDetailed]). */
    suspend fun qualifyProvider(context: Context, hostOrUrl: String, username: String?): LicenseRules.OwnProvider =
        qualifyDetailed(context, hostOrUrl, username).provider

    /**
     * If the source's provider qualifies, derive an own-account premium state from the Xtream
     * [profile], save it and confirm it with the server. [serverInput] is the server of the source.
     */
    suspend fun validateOwnAccount(
        context: Context,
        serverInput: String,
        profile: XtreamProfile,
    ): LicenseRules.PremiumState? {
        val provider = qualifyProvider(context, serverInput, profile.username)
        // NONE returns the cache without writing anything.
        if (provider == LicenseRules.OwnProvider.NONE) return cachedState(context)  // generic M3U → back to cache

        val cached = cachedState(context)
        // An ACTIVE paid key is never overwritten by an own-account activation.
        if (cached?.via == LicenseRules.Via.PAID_KEY && cached.active) return cached

        val now = nowSec()
        val exp = profile.expDateEpochSeconds
        // Example: status "active" with exp = now + 3600 is active; exp == now is not, since the
        // check is strictly greater; a null expiry counts as never expiring.
        val active = profile.status.equals("Active", ignoreCase = true) && (exp == null || exp > now)
        val localState = LicenseRules.PremiumState(
            active = active,
            via = LicenseRules.Via.OWN_ACCOUNT,
            provider = provider,
            accountUsername = profile.username,
            validUntilEpochSec = exp,
            checkedAtEpochSec = now,
            reason = if (active) "" else "account_inactive",
            unlimited = LicenseRules.providerIsQualified(provider),
        )
        // Saved before the server call, so the local state stays persisted if the server fails or
        // the next calls throw.
        LicenseStore.save(context, localState)

        // Confirm with the server; without a usable answer the local state stands.
        val (deviceId, deviceKey) = registerFresh(context)
        // Registration or this call can throw here; the exception propagates, leaving the local
        // save in place.
        val res = client.validateAccount(deviceId, deviceKey, provider, profile.username, profile.status, exp)
        if (res != null && res.httpCode in 200..299 && res.state != null) {
            // Keep OUR local provider decision unless the server returned a real one.
            val merged = res.state.copy(
                provider = if (res.state.provider != LicenseRules.OwnProvider.NONE) res.state.provider else provider,
                accountUsername = res.state.accountUsername.ifBlank { profile.username },
            )
            // Device limit reached → store the local state as inactive.
            if (merged.reason == "device_limit" && !merged.unlimited) {
                // The stored state is the local one marked inactive, not the server's, so provider
                // and username stay as derived here.
                val limited = localState.copy(active = false, reason = "device_limit", unlimited = false)
                LicenseStore.save(context, limited); return limited
            }
            // Only persist a server state that carries an entitlement.
            if (merged.via != LicenseRules.Via.NONE) {
                // The merged state, not the raw server state, is saved, so the local provider and
                // username fill any gaps the server left.
                LicenseStore.save(context, merged)
                return merged
            }
            // No server entitlement → the local own-account answer stands.
        }
        return localState
    }

    /** Fire-and-forget wrapper for background call sites. Failures are swallowed. */
    fun validateOwnAccountAsync(context: Context, serverInput: String, profile: XtreamProfile) {
        // The coroutine holds the application context, so it does not keep an Activity alive; each
        // call makes its own scope, which nothing cancels.
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { validateOwnAccount(app, serverInput, profile) }
        }
    }

    // ---- M3U own-account qualification -------------------------------------

    private fun xtreamCredsOf(url: String): Pair<String, String>? {
        // An unparsable URL or one with no query gives null, so the caller treats the M3U as a
        // plain one.
        val q = try { URI(url).rawQuery } catch (_: Exception) { null } ?: return null
        var user: String? = null; var pass: String? = null
        for (part in q.split("&")) {
            // limit = 2 keeps any further "=" inside the value; parts without "=" are skipped.
            val kv = part.split("=", limit = 2); if (kv.size != 2) continue
            // A value that fails to decode is kept raw. Example: "username=a%40b&password=x" gives
            // ("a@b", "x").
            val v = try { URLDecoder.decode(kv[1], "UTF-8") } catch (_: Exception) { kv[1] }
            // Key names match case-insensitively, and a later duplicate overrides an earlier one.
            when (kv[0].lowercase()) { "username" -> user = v; "password" -> pass = v }
        }
        val u = user?.takeIf { it.isNotBlank() } ?: return null
        val p = pass?.takeIf { it.isNotBlank() } ?: return null
        return Pair(u, p)
    }

    private fun baseOf(url: String): String {
        val uri = try { URI(url) } catch (_: Exception) { return XtreamClient.normalizeBase(url) }
        // A missing scheme defaults to http; a missing host hands the whole string to
        // XtreamClient.normalizeBase instead.
        val scheme = uri.scheme ?: "http"; val host = uri.host ?: return XtreamClient.normalizeBase(url)
        return if (uri.port > 0) "$scheme://$host:${uri.port}" else "$scheme://$host"
    }

    /**
     * Qualify an M3U source under our own-account engine (only if qualifying). For xtream-style M3Us we
     * authenticate and delegate to [validateOwnAccount]. Other qualifying M3Us → own-account activation
     * with expiry unverifiable. Non-qualifying → return cached state.
     */
    suspend fun qualifyM3uSource(context: Context, source: PlayerSource.M3u): LicenseRules.PremiumState? {
        val cached = cachedState(context)
        // Same paid guard as validateOwnAccount, checked here before any network call.
        if (cached?.via == LicenseRules.Via.PAID_KEY && cached.active) return cached   // paid guard
        val creds = xtreamCredsOf(source.url)
        if (creds != null) {
            val base = baseOf(source.url)
            val authResult = XtreamClient().authenticate(base, creds.first, creds.second)
            // On failed authentication the cache is read again and returned unchanged.
            if (authResult !is XtreamAuthResult.Success) return cachedState(context)
            // The base URL, not the full M3U URL, is passed on, so qualification sees only its
            // host and port.
            return validateOwnAccount(context, base, authResult.profile)
        }
        // An empty username is sent because plain M3U URLs carry none.
        val provider = qualifyProvider(context, source.url, "")
        if (provider == LicenseRules.OwnProvider.NONE) return cachedState(context)    // generic M3U → cache
        // No expiry can be read from a plain M3U, so validUntilEpochSec is null and the state
        // stays active until a later revalidation replaces it.
        val state = LicenseRules.PremiumState(
            active = true, via = LicenseRules.Via.OWN_ACCOUNT, provider = provider,
            accountUsername = "", validUntilEpochSec = null, checkedAtEpochSec = nowSec(),
            reason = "", unlimited = true,
        )
        LicenseStore.save(context, state)
        return state
    }

    fun qualifyM3uSourceAsync(context: Context, source: PlayerSource.M3u) {
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { qualifyM3uSource(app, source) } }
    }

    /**
     * Re-check the CURRENT own-account premium against the saved sources. Only touches own-account
     * premium; any other state is returned as is.
     */
    suspend fun revalidateSources(context: Context): LicenseRules.PremiumState? {
        val cached = cachedState(context)
        // Paid, free and null states return at once, without any network call.
        if (cached?.via != LicenseRules.Via.OWN_ACCOUNT) return cached   // own-account only
        val sources = SourcesStore.all(context)
        var qualifying: PlayerSource? = null
        var everyProbeFromServer = true
        // Each probe registers the device and queries the server on its own; the loop stops at the
        // first source with a provider.
        for (s in sources) {
            val r = when (s) {
                is PlayerSource.Xtream -> qualifyDetailed(context, s.server, s.username)
                is PlayerSource.M3u -> qualifyDetailed(context, s.url, "")
            }
            // One probe that fell back to local rules is enough to keep the cached entitlement
            // when nothing qualifies.
            if (!r.fromServer) everyProbeFromServer = false
            if (r.provider != LicenseRules.OwnProvider.NONE) { qualifying = s; break }
        }
        if (qualifying == null) {
            // The own-account premium is only dropped when there are no sources, or when the server
            // answered every probe. Otherwise the cached entitlement is kept.
            if (SourcesStore.all(context).isEmpty() || everyProbeFromServer) {
                // Fields not set here take the PremiumState constructor defaults.
                val state = LicenseRules.PremiumState(
                    active = false, via = LicenseRules.Via.NONE, checkedAtEpochSec = nowSec(),
                    reason = "own_source_removed",
                )
                LicenseStore.save(context, state); return state
            }
            return cached   // cannot verify (sources exist but server didn't answer every probe)
        }
        return when (qualifying) {
            is PlayerSource.Xtream -> {
                val auth = XtreamClient().authenticate(qualifying.server, qualifying.username, qualifying.password)
                // A failed login returns the cached own-account state as it is, without dropping
                // it.
                if (auth !is XtreamAuthResult.Success) cached else validateOwnAccount(context, qualifying.server, auth.profile)
            }
            is PlayerSource.M3u -> qualifyM3uSource(context, qualifying)
        }
    }

    fun revalidateSourcesAsync(context: Context) {
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { revalidateSources(app) } }
    }

    // ---- paid keys ---------------------------------------------------------

    sealed class KeyResult {
        /**
         * Only Activated carries a state; the others map failure causes for the caller to show.
         */
        data class Activated(val state: LicenseRules.PremiumState) : KeyResult()
        object InvalidFormat : KeyResult()
        object NotFound : KeyResult()
        object OtherDevice : KeyResult()
        object NoConnection : KeyResult()
        data class ServerError(val code: Int) : KeyResult()
    }

    /** Register the device and activate a paid key; the server's state is saved on success. */
    suspend fun activateKey(context: Context, rawKey: String): KeyResult {
        // The format check runs on the normalized key, so the server only ever sees normalized
        // keys.
        val key = LicenseRules.normalizeKey(rawKey)
        if (!LicenseRules.isValidKey(key)) return KeyResult.InvalidFormat
        val (deviceId, deviceKey) = registerFresh(context)
        // A null response, which the code treats as no connection, becomes NoConnection; a 2xx
        // without a state falls to ServerError with that 2xx code.
        val res = client.activateKey(deviceId, deviceKey, key) ?: return KeyResult.NoConnection
        return when {
            res.httpCode in 200..299 && res.state != null -> {
                LicenseStore.save(context, res.state)
                KeyResult.Activated(res.state)
            }
            res.httpCode == 404 -> KeyResult.NotFound
            res.httpCode == 409 -> KeyResult.OtherDevice
            // A 422 from the server is reported the same way as a local format failure.
            res.httpCode == 422 -> KeyResult.InvalidFormat
            else -> KeyResult.ServerError(res.httpCode)
        }
    }

    /**
     * Re-validate against the server: first the saved sources (own-account), otherwise the licence
     * status endpoint. Without a usable answer the cached state is returned.
     */
    suspend fun checkNow(context: Context): LicenseRules.PremiumState? {
        // This registration is used only by the status call below; each source path registers
        // again on its own.
        val (deviceId, deviceKey) = registerFresh(context)
        for (source in SourcesStore.all(context)) {
            when (source) {
                is PlayerSource.Xtream -> {
                    val auth = XtreamClient().authenticate(source.server, source.username, source.password)
                    if (auth is XtreamAuthResult.Success) {
                        val state = validateOwnAccount(context, source.server, auth.profile)
                        // Sources that end inactive may still have saved their state, so the cache
                        // read below can already reflect them.
                        if (state != null && state.active) return state
                    }
                }
                is PlayerSource.M3u -> {
                    val state = qualifyM3uSource(context, source)
                    if (state != null && state.active) return state
                }
            }
        }
        // Both a null response and a non-2xx answer return the cache, which by now includes any
        // state the source loop saved.
        val res = client.status(deviceId, deviceKey) ?: return cachedState(context)
        if (res.httpCode !in 200..299 || res.state == null) return cachedState(context)
        val cached = cachedState(context)
        // A server answer without entitlement never replaces a locally cached state.
        if (res.state.via == LicenseRules.Via.NONE && cached != null) {
            return cached
        }
        LicenseStore.save(context, res.state)
        return res.state
    }

    /** Web playlists waiting for pick-up by this device, or null when the server gives none. */
    suspend fun fetchWebPlaylists(context: Context): List<com.dratatix.player.data.WebPlaylistPickup.WebPlaylist>? {
        val (deviceId, deviceKey) = registerFresh(context)
        // Null means no response; a non-2xx answer also gives null, as the caller cannot tell the
        // two apart.
        val res = client.playlists(deviceId, deviceKey) ?: return null
        if (res.httpCode !in 200..299) return null
        return res.playlists
    }

    // ---- helpers -----------------------------------------------------------

    /** Fire-and-forget device registration. Failures are swallowed. */
    fun registerDeviceAsync(context: Context) {
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // The returned id and key are discarded; this only triggers registration.
            runCatching { registerFresh(app) }
        }
    }

    suspend fun registerDevice(context: Context) {
        // Same as the async form but awaited by the caller; exceptions are swallowed and the
        // result dropped.
        try { registerFresh(context) } catch (_: Exception) {}
    }

    private fun platform(context: Context): String = when (DeviceModeStore.get(context)) {
        DeviceMode.PHONE -> "android-mobile"
        DeviceMode.TV -> "androidtv"
        // null means no device mode has been chosen yet in DeviceModeStore.
        null -> "android"
    }

    private fun appVersion(context: Context): String = try {
        // The two-argument getPackageInfo overload is deprecated on newer API levels; a null
        // versionName or any exception gives "".
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * Capped at 40 characters; "android" is sent when Build.MODEL is null.
     */
    private fun model(): String = (Build.MODEL ?: "android").take(40)
}
