/*
 * Lists the stored playback sources (Xtream accounts and M3U URLs) from SourcesStore, lets the
 * user make one active, reorder or delete them, and add new ones through an inline form that
 * checks the license quota, then authenticates or loads the source before keeping it. It also
 * shows pairing data for the device (URL, QR code, MAC or id, display key and plan) and, while the
 * screen is started, repeatedly pulls playlists sent from the Web panel and applies them the same
 * way as a manual add. Both add paths end in goHome, which finishes this screen. Shared state is
 * the busy flag for the form, plus pickupRunning and pickupFailedAtMs, which keep Web pickups from
 * overlapping and hold back recently failed playlists. onCreate must create the adapter before
 * refreshList runs, since refreshList submits data to it.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceIdentity
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.LicenseRules
import com.dratatix.player.data.M3uStore
import com.dratatix.player.data.PasswordVisibility
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.WebPickupStore
import com.dratatix.player.data.WebPlaylistPickup
import com.dratatix.player.data.XtreamAuthResult
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.databinding.ActivityPlaylistsBinding
import com.dratatix.player.databinding.ItemRbPlaylistBinding
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Mis listas": aquí se ven, añaden y gestionan las fuentes; tocar una la pone
 * como playlist activa. El formulario de añadir vive integrado debajo de la lista.
 */
class PlaylistsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; every method that touches views relies on onCreate having run first.
     * The add-form views are nullable and reached with ?., so a layout without them just skips
     * that part.
     */
    private lateinit var binding: ActivityPlaylistsBinding
    private lateinit var adapter: PlaylistAdapter
    /**
     * True while a manual add is in flight; submitAdd ignores taps while it is set, and setBusy
     * keeps it in step with the add button.
     */
    private var busy = false

    /**
     * The base context is swapped for the one createLanguageContext returns before anything is
     * inflated, so the strings and resources used later come from that context.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(createLanguageContext(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityPlaylistsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySectionBackVisibility(this, binding.rbPlaylistsBack)
        binding.rbPlaylistsBack.applyTvFocus()
        // Volver atrás, sin confirmación.
        binding.rbPlaylistsBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // A tap on a row activates that source and leaves for Home; a long press or the row's menu
        // button opens showActions for it.
        adapter = PlaylistAdapter(
            onUse = { source ->
                SourcesStore.setActive(this, source.id)
                // Elegir una playlist la activa y vuelve a Home; finish() cierra
                // esta pantalla.
                goHome()
            },
            onActions = ::showActions,
        )
        binding.rbPlaylistsList.layoutManager = LinearLayoutManager(this)
        // Todas las filas tienen el mismo tamaño.
        binding.rbPlaylistsList.setHasFixedSize(true)
        binding.rbPlaylistsList.adapter = adapter

        binding.rbPairReload.applyTvFocus()
        // Wires the add form before renderPairing and refreshList, so the form is styled and
        // focusable from the first frame.
        wireAddForm()
        renderPairing()
        // Recarga manual del estado de cuenta: plan y playlists del panel Web.
        binding.rbPairReload.setOnClickListener { reloadPlanState() }

        refreshList()

        // Pickup periódico de playlists del panel Web mientras la pantalla está
        // en primer plano (STARTED); se detiene en segundo plano.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the block when the screen drops below STARTED and runs it
            // again from the start on the next start, so the loop never runs in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each pass runs a pickup and then waits PICKUP_INTERVAL_MS; cancellation lands in
                // delay, which ends the loop.
                while (true) {
                    pickupWebPlaylists()
                    delay(PICKUP_INTERVAL_MS)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reads the store again on every resume, so the list and the active badge match what is
        // stored, even if it changed while the screen was hidden.
        refreshList()
        renderPlan()
        // Pickup inmediato al volver a la pantalla.
        lifecycleScope.launch { pickupWebPlaylists() }
    }

    /**
     * Rebuilds the list from the full source list and the current active id; the empty-state view
     * is shown only when no source is stored.
     */
    private fun refreshList() {
        val sources = SourcesStore.all(this)
        adapter.submit(sources, SourcesStore.active(this)?.id)
        binding.rbPlaylistsEmpty.visibility = if (sources.isEmpty()) View.VISIBLE else View.GONE
    }

    // ---- acciones por playlist (menú) ---------------------------------------------

    private fun showActions(source: PlayerSource) {
        // labels and actions are built side by side, so the index the dialog reports picks the
        // matching lambda. For the active source the list has 3 entries (up, down, delete). For
        // any other source it has 4, because "set active" comes first.
        val isActive = SourcesStore.active(this)?.id == source.id
        val labels = mutableListOf<CharSequence>()
        val actions = mutableListOf<() -> Unit>()
        if (!isActive) {
            labels += getString(R.string.rb_a_playlist_set_active)
            actions += {
                SourcesStore.setActive(this, source.id)
                goHome()
            }
        }
        // Move up passes -1 and move down passes +1 to SourcesStore.move; the list is re-read
        // afterwards so the new order shows.
        labels += getString(R.string.rb_a_playlist_move_up)
        actions += {
            SourcesStore.move(this, source.id, -1)
            refreshList()
        }
        labels += getString(R.string.rb_a_playlist_move_down)
        actions += {
            SourcesStore.move(this, source.id, 1)
            refreshList()
        }
        labels += getString(R.string.rb_a_playlist_delete)
        actions += { confirmDelete(source) }

        // setItems reports the tapped index as which, for example 0 for "set active" on an
        // inactive source or 0 for "move up" on the active one.
        AlertDialog.Builder(this)
            .setTitle(source.name)
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * The source is removed only from the positive button; cancel leaves the store as it is.
     */
    private fun confirmDelete(source: PlayerSource) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.rb_a_playlist_delete_confirm, source.name))
            .setPositiveButton(R.string.rb_a_playlist_delete) { _, _ ->
                SourcesStore.remove(this, source.id)
                // Revalidación asíncrona de la licencia tras borrar la fuente.
                LicenseManager.revalidateSourcesAsync(this)
                // After the removal, the license is revalidated in the background because the
                // number of sources changed, and the rows are redrawn from the store.
                refreshList()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing HomeActivity forward and clears what
     * sits above it, instead of stacking a new copy; finish() closes this screen either way.
     */
    private fun goHome() {
        startActivity(Intent(this, HomeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        finish()
    }

    // ---- añadir (formulario integrado) --------------------------------------------

    private fun wireAddForm() {
        // Without the mode group or the add button nothing in the form is wired, including the
        // password toggle and TV focus.
        val group = binding.rbAddModeGroup ?: return
        val addButton = binding.rbAddButton ?: return
        // Switching mode shows the Xtream fields or the URL field, never both, restyles the two
        // mode buttons and clears any error left from the other mode.
        group.setOnCheckedChangeListener { _, checkedId ->
            val xtream = checkedId == R.id.rbAddModeXtream
            binding.rbXtreamFields?.visibility = if (xtream) View.VISIBLE else View.GONE
            binding.rbFieldUrl?.visibility = if (xtream) View.GONE else View.VISIBLE
            styleModeButtons()
            hideError()
        }
        addButton.setOnClickListener { submitAdd() }

        PasswordToggle.attach(binding.rbFieldPassword, binding.rbTogglePassword)
        // Called once here because the checked-change listener only fires on a change, not for the
        // initial selection.
        styleModeButtons()

        // Views that the layout lacks are null and are skipped.
        listOf<View?>(
            binding.rbAddModeXtream,
            binding.rbAddModeM3u,
            binding.rbFieldName,
            binding.rbFieldServer,
            binding.rbFieldUsername,
            binding.rbFieldPassword,
            binding.rbTogglePassword,
            binding.rbFieldUrl,
            binding.rbAddButton,
        ).forEach { view -> view?.applyTvFocus() }
    }

    private fun styleModeButtons() {
        // When the group is absent or nothing is checked, the id is not the Xtream one, so the M3U
        // button is styled as selected.
        val xtream = binding.rbAddModeGroup?.checkedRadioButtonId == R.id.rbAddModeXtream
        styleModeButton(binding.rbAddModeXtream, xtream)
        styleModeButton(binding.rbAddModeM3u, !xtream)
    }

    /** UI states listed explicitly: selected = accent `bg_primary_button` + explicit
     *  on-accent text; unselected = the generic `bg_focusable_control` + explicit
     *  primary text. */
    private fun styleModeButton(button: RadioButton?, selected: Boolean) {
        button ?: return
        // Both branches set the background and the text colour together, so a button that changes
        // state never keeps the other state's colour.
        when (PasswordVisibility.modeStyle(selected)) {
            PasswordVisibility.ModeStyle.SELECTED -> {
                button.setBackgroundResource(R.drawable.bg_primary_button)
                button.setTextColor(ContextCompat.getColor(this, R.color.innova_on_accent))
            }
            PasswordVisibility.ModeStyle.UNSELECTED -> {
                button.setBackgroundResource(R.drawable.bg_focusable_control)
                button.setTextColor(ContextCompat.getColor(this, R.color.innova_text_primary))
            }
        }
    }

    private fun submitAdd() {
        // Ignores repeated taps while a previous add is still running.
        if (busy) return
        hideError()
        // Any state other than Xtream checked, including no selection, is handled as M3U.
        if (binding.rbAddModeGroup?.checkedRadioButtonId == R.id.rbAddModeXtream) submitXtream() else submitM3u()
    }

    private fun submitXtream() {
        // Name, server and username are trimmed, but the password is not, so leading or trailing
        // spaces stay part of it.
        val name = binding.rbFieldName?.text?.toString()?.trim().orEmpty()
        val host = binding.rbFieldServer?.text?.toString()?.trim().orEmpty()
        val username = binding.rbFieldUsername?.text?.toString()?.trim().orEmpty()
        val password = binding.rbFieldPassword?.text?.toString().orEmpty()
        // The checks run in order (server, user, password), and only the first missing field is
        // reported.
        if (host.isBlank()) return showError(R.string.rb_a_err_server_required)
        if (username.isBlank()) return showError(R.string.rb_a_err_user_required)
        if (password.isBlank()) return showError(R.string.rb_a_err_password_required)

        // Mismo servidor + misma cuenta → actualizar sin consumir.
        val server = XtreamClient.normalizeBase(host)
        val isUpdate = SourcesStore.all(this).any {
            it is PlayerSource.Xtream && it.server == server && it.username == username
        }
        // isUpdate is passed so that re-adding an existing account is judged as an update by the
        // quota check.
        if (!LicenseManager.canAddNewSource(this, isUpdate)) return showError(R.string.premium_source_limit)

        // Set before the network call so a second tap is ignored until the attempt ends.
        setBusy(true)
        lifecycleScope.launch {
            // Solo un Success de la autenticación guarda la cuenta.
            val auth = XtreamClient().authenticate(host, username, password) {
                sourceDiagnostic(it)
            }
            // On any non-Success result the form is unlocked and the result is mapped to its own
            // message.
            if (auth !is XtreamAuthResult.Success) {
                setBusy(false)
                return@launch showError(sourceFailureMessage(auth))
            }
            // busy is not reset on success because goHome finishes the screen. An empty name falls
            // back to the username, and the host is stored as typed.
            SourcesStore.addXtream(
                this@PlaylistsActivity, name.ifBlank { username }, host, username, password,
            )
            // License validation gets the normalized server and the profile from the Success
            // result.
            LicenseManager.validateOwnAccountAsync(this@PlaylistsActivity, server, auth.profile)
            goHome()
        }
    }

    private fun submitM3u() {
        val name = binding.rbFieldName?.text?.toString()?.trim().orEmpty()
        val url = binding.rbFieldUrl?.text?.toString()?.trim().orEmpty()
        if (url.isBlank()) return showError(R.string.rb_a_err_url_required)
        // Computed before addM3u, since after the add a source with this URL would always exist
        // and every add would look like an update.
        val isUpdate = SourcesStore.all(this).any { it is PlayerSource.M3u && it.url == url }
        if (!LicenseManager.canAddNewSource(this, isUpdate)) return showError(R.string.premium_source_limit)

        setBusy(true)
        // The source is stored before loading, with an empty channel list, and the refresh below
        // runs against this stored entry.
        val source = SourcesStore.addM3u(this, name.ifBlank { url }, url, emptyList(), false)
        lifecycleScope.launch {
            try {
                val loaded = M3uStore.refresh(this@PlaylistsActivity, source)
                setBusy(false)
                // A load that returns no channels counts as invalid, just like a failed load.
                if (loaded.channels.isEmpty()) {
                    sourceDiagnostic(FsLog.sourceLine("m3u", url, "Unrecognized", null, "empty channel list"))
                    // No dejar una playlist inválida guardada: sólo se limpia si fue una
                    // alta nueva.
                    if (!isUpdate) SourcesStore.remove(this@PlaylistsActivity, source.id)
                    showError(R.string.error_m3u_invalid)
                } else {
                    // The license check for the new M3U runs in the background, and the screen
                    // moves on to Home without waiting for it.
                    LicenseManager.qualifyM3uSourceAsync(this@PlaylistsActivity, source)
                    goHome()
                }
            } catch (error: Exception) {
                // Any exception during loading is logged as Unreachable with the exception's class
                // name and message.
                sourceDiagnostic(
                    FsLog.sourceLine(
                        "m3u", url, "Unreachable", error.javaClass.simpleName, error.message,
                    ),
                )
                // A new entry is removed again; for an update the existing entry stays as addM3u
                // left it.
                if (!isUpdate) SourcesStore.remove(this@PlaylistsActivity, source.id)
                setBusy(false)
                showError(R.string.error_m3u_invalid)
            }
        }
    }

    /**
     * The parameter shadows the field, hence this.busy. The button is disabled and shows the
     * working label until the attempt ends.
     */
    private fun setBusy(busy: Boolean) {
        this.busy = busy
        binding.rbAddButton?.let {
            it.isEnabled = !busy
            it.setText(if (busy) R.string.rb_a_add_working else R.string.rb_a_add_button)
        }
    }

    private fun showError(messageRes: Int) {
        // Does nothing when the layout has no error view.
        binding.rbAddError?.let {
            it.setText(messageRes)
            it.visibility = View.VISIBLE
        }
    }

    private fun hideError() {
        binding.rbAddError?.visibility = View.GONE
    }

    /**
     * Each line goes both to logcat under a fixed tag and to FsDiagnostics.
     */
    private fun sourceDiagnostic(line: String) {
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    // ---- emparejamiento ------------------------------------------------------------

    companion object {
        /** Intervalo del pickup periódico de playlists Web (25 s), usado por el bucle
         *  de `onCreate`. */
        const val PICKUP_INTERVAL_MS = 25_000L

        /** Message for a failed Xtream login; each failure has its own text. */
        fun sourceFailureMessage(result: XtreamAuthResult): Int = when (result) {
            XtreamAuthResult.AuthRejected -> R.string.error_auth_rejected
            XtreamAuthResult.Unreachable -> R.string.error_unreachable
            // Success never reaches here; it shares the last branch so the when stays exhaustive.
            XtreamAuthResult.Unrecognized, is XtreamAuthResult.Success -> R.string.error_unrecognized
        }

        /**
         * A Wi-Fi MAC equal to this value is treated as unavailable.
         */
        private const val PLACEHOLDER_MAC = "02:00:00:00:00:00"

        /** URL de emparejamiento; la `key` es `DeviceIdentity.deviceKey` sin espacios
         *  ni guiones. */
        fun pairingUrl(context: Context): String {
            // For example, a key "AB12-CD34 EF56" becomes "AB12CD34EF56".
            val rawKey = DeviceIdentity.deviceKey(context).replace(" ", "").replace("-", "")
            // The stripped key is appended to the query string as it is, without URL encoding.
            return "https://pairing.example/pareo?key=$rawKey"
        }

        /** [content] como QR de [sizePx] px (null si falla). El encode (ZXing) va fuera del hilo UI. */
        suspend fun qrBitmap(content: String, sizePx: Int): Bitmap? =
            withContext(Dispatchers.Default) {
                // ZXing builds the module matrix at the requested size.
                val encoder = com.google.zxing.qrcode.QRCodeWriter()
                // Any encoder failure, such as content too long for a QR code, returns null.
                val matrix = try {
                    encoder.encode(
                        content,
                        com.google.zxing.BarcodeFormat.QR_CODE,
                        sizePx,
                        sizePx,
                    )
                } catch (_: Exception) { return@withContext null }
                // Pixels are stored row by row: with sizePx 512, module (x=3, y=2) lands at
                // 2*512+3 = 1027. A set module becomes black and any other becomes white.
                val pixels = IntArray(sizePx * sizePx)
                for (y in 0 until sizePx) {
                    val row = y * sizePx
                    for (x in 0 until sizePx) {
                        pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                    }
                }
                // The ARGB array becomes a square bitmap of sizePx by sizePx.
                Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
            }

        /**
         * Identidad mostrada como MAC: primero la MAC del Wi-Fi (si no es el
         * placeholder), luego la de la interfaz `wlan0`, y si no, el `deviceId`
         * persistente.
         */
        fun deviceMacOrId(context: Context): String {
            // The first source that yields a value wins; the deviceId fallback always returns
            // something.
            wifiMacAddress(context)?.let { return it }
            networkInterfaceMacAddress()?.let { return it }
            return DeviceIdentity.deviceId(context)
        }

        /**
         * connectionInfo and macAddress are deprecated APIs, hence the suppression.
         */
        @Suppress("DEPRECATION")
        private fun wifiMacAddress(context: Context): String? {
            return try {
                val appContext = context.applicationContext
                val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                val mac = wifiManager?.connectionInfo?.macAddress
                // A null, blank or placeholder MAC falls through to the next source; a real one is
                // upper-cased.
                if (mac.isNullOrBlank() || mac == PLACEHOLDER_MAC) null else mac.uppercase()
            } catch (_: Exception) {
                null
            }
        }

        private fun networkInterfaceMacAddress(): String? {
            return try {
                // Scans every interface for the one named wlan0; no list or no match returns null.
                val wlan0 = NetworkInterface.getNetworkInterfaces()
                    ?.let { Collections.list(it) }
                    ?.firstOrNull { it.name == "wlan0" }
                    ?: return null
                val bytes = wlan0.hardwareAddress ?: return null
                // Each byte becomes two upper-case hex digits joined by colons; for example bytes
                // 0x0A and 0xFF give "0A:FF". An empty address counts as none.
                if (bytes.isEmpty()) null else bytes.joinToString(":") { "%02X".format(it) }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * The URL text, the MAC or id, the display key and the plan are filled in at once; only the QR
     * code arrives later.
     */
    private fun renderPairing() {
        val url = pairingUrl(this)
        binding.rbPairUrl.text = url
        binding.rbPairMac.text = getString(R.string.rb_a_pair_mac, deviceMacOrId(this))
        binding.rbPairKey.text = getString(R.string.rb_a_pair_device_key, DeviceIdentity.deviceKeyDisplay(this))
        renderPlan()
        lifecycleScope.launch {
            // The encode runs on Dispatchers.Default inside qrBitmap, and the bitmap is set back
            // on the main thread.
            // On null, any previously shown image stays.
            qrBitmap(url, 512)?.let { binding.rbPairQr.setImageBitmap(it) }
        }
    }

    /** Texto del plan: días de prueba restantes, Premium, prueba terminada o Gratis. */
    private fun renderPlan() {
        // state may be null, and then every state check below is false.
        val state = LicenseManager.cachedState(this)
        val plan = binding.rbPairPlan
        val premium = LicenseManager.isPremium(this)
        // Trial comes first, so a Premium granted by trial shows the days left rather than
        // "Premium"; the trial-ended text appears only when not Premium.
        plan.text =
            if (premium && state?.via == com.dratatix.player.data.LicenseRules.Via.TRIAL) {
                // A negative count is clamped: if trialDaysLeft returns -2, the plural is looked
                // up for 0.
                val remaining = LicenseRules.trialDaysLeft(
                    state, LicenseManager.nowSec(),
                ).coerceAtLeast(0)
                resources.getQuantityString(R.plurals.premium_trial_status, remaining, remaining)
            } else if (LicenseManager.isPremium(this)) {
                getString(R.string.rb_a_plan_premium)
            } else if (state?.trialExpired == true) {
                getString(R.string.premium_status_trial_ended)
            } else getString(R.string.rb_a_plan_free)
    }

    /**
     * Refresco manual del estado de licencia y de las playlists Web; el botón queda
     * deshabilitado mientras dura.
     */
    private fun reloadPlanState() {
        // Disabled at once and re-enabled only after the license check and the pickup finish.
        binding.rbPairReload.isEnabled = false
        lifecycleScope.launch {
            // A failing license check is ignored so that the pickup still runs and the button is
            // enabled again.
            try { LicenseManager.checkNow(this@PlaylistsActivity) } catch (_: Throwable) {
            }
            // Reintenta el pickup de playlists Web sin esperar el ciclo de 25s.
            pickupFailedAtMs.clear() // los fallidos se reintentan al instante
            // If a pickup is already running, this call returns at once without retrying anything.
            pickupWebPlaylists()
            binding.rbPairReload.isEnabled = true
            renderPlan()
        }
    }

    /** Último fallo de APPLY por playlist del pickup (elapsedRealtime); se limpia con
     *  la recarga manual. */
    private val pickupFailedAtMs = HashMap<String, Long>()

    /** Evita pickups concurrentes. */
    private var pickupRunning = false

    /** Auto-colocación de playlists enviadas desde el panel Web: las que no estén en
     *  [WebPickupStore] se validan y guardan como un alta manual. Silencioso: sin
     *  toast ni diálogo. */
    private suspend fun pickupWebPlaylists() {
        // All callers run on lifecycleScope's main thread with no suspension between this check
        // and the set, so two pickups cannot both get past it.
        if (pickupRunning) return
        pickupRunning = true
        // Exceptions are dropped, and finally clears the flag even when the coroutine is
        // cancelled.
        try { pickupWebPlaylistsOnce() } catch (_: Exception) { } finally { pickupRunning = false }
    }

    private suspend fun pickupWebPlaylistsOnce() {
        // A failed or null fetch ends the pickup silently, as does an empty list.
        val playlists = runCatching { LicenseManager.fetchWebPlaylists(this) }.getOrNull() ?: return
        if (playlists.isEmpty()) return
        // A local copy is updated during the loop, so later playlists in the same batch see ids
        // applied earlier in it.
        val applied = WebPickupStore.appliedIds(this).toMutableSet()
        var changed = false
        for (playlist in playlists) {
            // Si ya existe una cuenta equivalente, es una actualización (no consume plaza).
            val equivalent = equivalentSource(playlist)
            // decide gets the playlist, the applied ids, the failures still in force at the
            // current elapsedRealtime, whether an equivalent source exists, and whether the quota
            // allows adding; only APPLY goes on.
            val action = WebPlaylistPickup.decide(
                playlist, applied,
                WebPlaylistPickup.activeSessionFailures(pickupFailedAtMs, SystemClock.elapsedRealtime()),
                equivalent != null, LicenseManager.canAddNewSource(this, equivalent != null),
            )
            if (action != WebPlaylistPickup.Action.APPLY) continue
            // On success the id is stored as applied and its failure time dropped. On failure the
            // time is recorded, so activeSessionFailures can hold it back on later passes.
            if (applyWebPlaylist(playlist)) {
                WebPickupStore.markApplied(this, playlist.id)
                pickupFailedAtMs.remove(playlist.id)
                applied += playlist.id
                changed = true
                sourceDiagnostic("event=web_pickup kind=${playlist.kind} result=applied")
            } else {
                pickupFailedAtMs[playlist.id] = SystemClock.elapsedRealtime()
                sourceDiagnostic("event=web_pickup kind=${playlist.kind} result=apply_failed")
            }
        }
        // The list, the plan and navigation are touched only when at least one playlist was
        // applied.
        if (changed) {
            refreshList()
            renderPlan()
            // Si esta pantalla es la raíz de la task y ya hay fuentes, ir a Home.
            if (isTaskRoot && SourcesStore.all(this).isNotEmpty()) goHome()
        }
    }

    /**
     * ¿Existe ya la cuenta? Xtream: misma `server` (normalizada) y misma `username`.
     * M3U: misma `url`.
     */
    private fun equivalentSource(playlist: WebPlaylistPickup.WebPlaylist): PlayerSource? {
        // Xtream matches on normalized server plus trimmed username, M3U on trimmed URL; any other
        // kind has no equivalent.
        val sources = SourcesStore.all(this)
        return when {
            playlist.isXtream -> {
                val server = XtreamClient.normalizeBase(playlist.server)
                val username = playlist.username.trim()
                sources.firstOrNull {
                    it is PlayerSource.Xtream && it.server == server && it.username == username
                }
            }
            playlist.isM3u -> {
                val url = playlist.url.trim()
                sources.firstOrNull { it is PlayerSource.M3u && it.url == url }
            }
            else -> null
        }
    }

    /**
     * Aplica una playlist del panel Web igual que el alta manual. Devuelve true si
     * quedó aplicada.
     */
    private suspend fun applyWebPlaylist(playlist: WebPlaylistPickup.WebPlaylist): Boolean {
        // Follows the manual add but without the busy flag or any error UI. The server goes to
        // authenticate and addXtream as received, and only the license check gets the normalized
        // form.
        if (playlist.isXtream) {
            val result = XtreamClient().authenticate(playlist.server, playlist.username, playlist.password) {
                sourceDiagnostic(it)
            }
            // Solo un Success guarda la cuenta.
            if (result !is XtreamAuthResult.Success) return false
            val server = XtreamClient.normalizeBase(playlist.server)
            SourcesStore.addXtream(this, playlist.name.ifBlank { playlist.username }, playlist.server, playlist.username, playlist.password)
            LicenseManager.validateOwnAccountAsync(this, server, result.profile)
            return true
        }
        if (playlist.isM3u) {
            // Checked before addM3u for the same reason as in submitM3u: after the add a match
            // would always exist.
            val isUpdate = SourcesStore.all(this).any { it is PlayerSource.M3u && it.url == playlist.url.trim() }
            val source = SourcesStore.addM3u(this, playlist.name.ifBlank { playlist.url }, playlist.url, emptyList(), false)
            return try {
                val loaded = M3uStore.refresh(this, source)
                // No channels or an exception both end in false, and a new entry is removed again
                // in both cases.
                if (loaded.channels.isEmpty()) {
                    if (!isUpdate) SourcesStore.remove(this, source.id)
                    false
                } else {
                    LicenseManager.qualifyM3uSourceAsync(this, source)
                    true
                }
            } catch (_: Exception) {
                if (!isUpdate) SourcesStore.remove(this, source.id)
                false
            }
        }
        // A playlist that is neither Xtream nor M3U is never applied, and the caller records it as
        // a failure.
        return false
    }

    // ---- adapter -------------------------------------------------------------------

    private inner class PlaylistAdapter(
        private val onUse: (PlayerSource) -> Unit,
        private val onActions: (PlayerSource) -> Unit,
    ) : RecyclerView.Adapter<PlaylistAdapter.Holder>() {

        /**
         * Replaced in full by submit; rows read them on each bind.
         */
        private var items: List<PlayerSource> = emptyList()
        private var activeId: String? = null

        /**
         * notifyDataSetChanged rebinds every row, so a change of active id alone also moves the
         * badge.
         */
        fun submit(sources: List<PlayerSource>, currentActiveId: String?) {
            this.items = sources
            this.activeId = currentActiveId
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemRbPlaylistBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])
        override fun getItemCount(): Int = items.size

        inner class Holder(private val itemBinding: ItemRbPlaylistBinding) :
            RecyclerView.ViewHolder(itemBinding.root) {

            /**
             * Listeners are set again on each bind and capture the source now bound, so a recycled
             * row never acts on its previous source.
             */
            fun bind(source: PlayerSource) {
                itemBinding.rbPlaylistName.text = source.name
                // The when has no else branch, so it compiles only while Xtream and M3u are the
                // only PlayerSource subtypes.
                itemBinding.rbPlaylistMeta.setText(
                    when (source) {
                        is PlayerSource.Xtream -> R.string.rb_a_playlists_type_xtream
                        is PlayerSource.M3u -> R.string.rb_a_playlists_type_m3u
                    },
                )
                val isActive = source.id == activeId
                itemBinding.rbPlaylistActiveBadge.visibility = if (isActive) View.VISIBLE else View.GONE
                itemBinding.root.applyTvFocus()
                itemBinding.root.setOnClickListener { onUse(source) }
                // Returning true consumes the long press, so the click handler does not also
                // activate the source.
                itemBinding.root.setOnLongClickListener { onActions(source); true }
                itemBinding.rbPlaylistMenu.applyTvFocus()
                // The menu button opens the same actions dialog as a long press.
                itemBinding.rbPlaylistMenu.setOnClickListener { onActions(source) }
            }
        }
    }
}
