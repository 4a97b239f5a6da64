/*
 * Connects an Xtream source by authenticating the typed server, username and password with
 * XtreamClient, then saving the source through SourcesStore and starting a licence check before
 * moving on to content. When an Xtream source is already active, a card shows its details and the
 * form is prefilled with everything except the password. Before any network call, PremiumGate
 * decides whether a source slot is available, and a matching server and username count as an
 * update rather than a new source. Disconnect removes the active Xtream source and resets the
 * form.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.LicenseManager
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.XtreamAuthResult
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.databinding.ActivityXtreamConnectBinding
import kotlinx.coroutines.launch

/**
 * Screen for connecting an Xtream source with server, username and password.
 */
class XtreamConnectActivity : AppCompatActivity() {

    private lateinit var binding: ActivityXtreamConnectBinding
    /**
     * A single client serves every connect attempt; its calls run in lifecycleScope, so an
     * unfinished authentication is cancelled when the activity is destroyed.
     */
    private val client = XtreamClient()

    override fun attachBaseContext(newBase: Context) {
        // Resources are resolved through the wrapped context, so every getString in this screen
        // uses the context returned by createLanguageContext.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityXtreamConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        listOf(
            binding.sourceNameField,
            binding.serverField,
            binding.usernameField,
            binding.passwordField,
            binding.togglePasswordButton,
            binding.connectButton,
            binding.disconnectButton,
        ).forEach { it.applyTvFocus() }

        PasswordToggle.attach(binding.passwordField, binding.togglePasswordButton)
        binding.connectButton.setOnClickListener { connect() }
        binding.disconnectButton.setOnClickListener { disconnect() }

        // This must run after the binding is set, because it writes into the card and form fields.
        showSavedSource()
        binding.serverField.requestFocus()
    }

    private fun showSavedSource() {
        val saved = SourcesStore.activeXtream(this)
        if (saved == null) {
            binding.connectedCard.visibility = View.GONE
            return
        }
        binding.connectedDetails.text = buildString {
            append(saved.name).append('\n')
            append(getString(R.string.profile_server)).append(": ").append(saved.server).append('\n')
            append(getString(R.string.profile_account)).append(": ").append(saved.username)
        }
        binding.connectedCard.visibility = View.VISIBLE
        // Prefill the form from the saved source; the password itself is never shown.
        binding.sourceNameField.setText(saved.name)
        binding.serverField.setText(saved.server)
        binding.usernameField.setText(saved.username)
        // The emptied field together with the hint signals that leaving it blank keeps the saved
        // password, as connect relies on.
        binding.passwordField.setText("")
        binding.passwordField.hint = getString(R.string.password_saved_hint)
    }

    private fun connect() {
        val name = binding.sourceNameField.text?.toString().orEmpty()
            .ifBlank { getString(R.string.field_source_name_default) }
        val server = binding.serverField.text?.toString().orEmpty()
        val username = binding.usernameField.text?.toString().orEmpty()
        val typedPassword = binding.passwordField.text?.toString().orEmpty()
        val existing = SourcesStore.activeXtream(this)
        // Blank password with the same server+username = "keep saved credential";
        // a different account can't reuse another login's password.
        val password = typedPassword.ifBlank {
            // The typed server is normalized before comparing it with the stored server. For
            // example, a blank password with the same server and username reuses the stored
            // password, while a blank password with another username sends an empty one.
            if (existing != null &&
                XtreamClient.normalizeBase(server) == existing.server &&
                username.trim() == existing.username
            ) existing.password else ""
        }

        val normalized = XtreamClient.normalizeBase(server)
        // This searches every stored source, not only the active one, so reconnecting any saved
        // account counts as an update.
        val isUpdateExisting = SourcesStore.all(this).any {
            it is PlayerSource.Xtream &&
                it.server == normalized &&
                it.username == username.trim()
        }
        // If no slot is available, it returns before the busy state is set, so the form stays
        // usable.
        if (!PremiumGate.requireNewSourceSlot(this, isUpdateExisting)) return

        // Disabling the button keeps a second tap from starting another authentication while one
        // is still running.
        setBusy(true)
        binding.statusText.visibility = View.GONE
        lifecycleScope.launch {
            // Each diagnostic line is written both to Logcat and to FsDiagnostics.
            val result = client.authenticate(server, username, password) { line ->
                Log.i("INNOVA_FS", line)
                FsDiagnostics.append(this@XtreamConnectActivity, line)
            }
            // The busy state is cleared before branching, so the button is re-enabled on both
            // success and failure.
            setBusy(false)
            when (result) {
                is XtreamAuthResult.Success -> {
                    // The raw server text is stored, while the licence check below receives the
                    // normalized base.
                    SourcesStore.addXtream(this@XtreamConnectActivity, name, server, username, password)
                    // Check the account's licence right after adding the source.
                    LicenseManager.validateOwnAccountAsync(
                        this@XtreamConnectActivity,
                        XtreamClient.normalizeBase(server),
                        result.profile,
                    )
                    goToContentAfterLogin()
                }
                else -> showError(PlaylistsActivity.sourceFailureMessage(result))
            }
        }
    }

    private fun disconnect() {
        (SourcesStore.active(this) as? PlayerSource.Xtream)?.let { SourcesStore.remove(this, it.id) }
        binding.connectedCard.visibility = View.GONE
        binding.passwordField.setText("")
        binding.passwordField.hint = getString(R.string.field_password)
        binding.statusText.text = getString(R.string.connected_remove_done)
        binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.innova_text_secondary))
        binding.statusText.visibility = View.VISIBLE
    }

    private fun setBusy(busy: Boolean) {
        binding.connectButton.isEnabled = !busy
        binding.connectButton.setText(if (busy) R.string.action_connecting else R.string.action_connect)
    }

    /**
     * Errors use the error colour, while the disconnect notice uses the secondary text colour.
     */
    private fun showError(messageRes: Int) {
        binding.statusText.text = getString(messageRes)
        binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.innova_error))
        binding.statusText.visibility = View.VISIBLE
    }
}
