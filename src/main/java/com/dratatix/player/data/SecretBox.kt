/*
 * Seals and opens stored secrets with one AES key per install, created lazily by key() and kept in
 * its own preferences file. encrypt returns Base64 cipher text and IV, which must be stored
 * together. decrypt turns any failure into null, and both calls need init to have set the
 * application context first.
 */
package com.dratatix.player.data

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM encryption of stored secrets (source passwords). The 256-bit key is made on first use
 * and kept in local preferences; [init] must run first (the Application does it). Cipher text
 * and IV travel as Base64 strings.
 */
object SecretBox {
    private const val PREFS = "innova_secret_box"
    private const val KEY_AES = "aes_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /**
     * Volatile, so a context set by init on one thread is seen by key() on any other.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Only the application context is kept, so this object references no activity.
        appContext = context.applicationContext
    }

    /** Returns (cipher, iv), both Base64; a fresh random IV on every call. */
    fun encrypt(plain: String): Pair<String, String> {
        // GCM must never reuse an IV under the same key, hence a new random 12-byte IV on every
        // call.
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        // With GCM, the 128-bit authentication tag is appended to the returned cipher text.
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return encode(sealed) to encode(iv)
    }

    /** The plain text, or null when the pair does not decrypt under this install's key. */
    fun decrypt(cipherText: String, iv: String): String? = try {
        // A wrong key, altered cipher text or IV, bad Base64 or a missing init all throw inside
        // this try and end as null.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, decode(iv)))
        String(cipher.doFinal(decode(cipherText)), Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }

    /**
     * Reads the (cipher, iv) pair of the old single-source store, which was sealed by this same box
     * and key; null when it does not decrypt.
     */
    fun decryptLegacy(cipherText: String, iv: String): String? = decrypt(cipherText, iv)

    /**
     * Synchronized, so two first callers cannot each generate and store a different key.
     */
    @Synchronized
    private fun key(): SecretKey {
        val ctx = checkNotNull(appContext) { "SecretBox.init was not called" }
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_AES, null)?.let { return SecretKeySpec(decode(it), "AES") }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // commit, not apply: a key lost before the disk write would make every saved password unreadable.
        prefs.edit().putString(KEY_AES, encode(key.encoded)).commit()
        return key
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}
