package com.dratatix.player.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.widget.ImageView
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads logos and posters from their URLs into ImageViews: fetched with OkHttp off the main
 * thread, decoded no larger than the call asks, and kept in a small memory cache.
 *
 * The view's tag holds the image it wants now, so a recycled row never gets a late image of the
 * item it showed before. A blank URL shows the view's placeholder (its drawable from the layout).
 */
object ImageLoader {

    /** Longest side, in pixels, an image is decoded to. */
    private const val SMALL_PX = 160
    private const val NORMAL_PX = 720
    private const val LARGE_PX = 1920

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Sized in KiB, an eighth of the heap. */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** The drawable each view had before its first load. Used on the main thread only. */
    private val placeholders = WeakHashMap<ImageView, Drawable?>()

    fun loadInto(view: ImageView, url: String?) = load(view, url, NORMAL_PX)

    /** For small logos in long lists: decoded smaller. */
    fun loadSmallInto(view: ImageView, url: String?) = load(view, url, SMALL_PX)

    /** For hero and backdrop art. */
    fun loadLargeInto(view: ImageView, url: String?) = load(view, url, LARGE_PX)

    private fun load(view: ImageView, url: String?, maxPx: Int) {
        if (!placeholders.containsKey(view)) placeholders[view] = view.drawable
        val key = "$maxPx|${url.orEmpty()}"
        view.tag = key
        if (url.isNullOrBlank()) {
            view.setImageDrawable(placeholders[view])
            return
        }
        cache.get(key)?.let {
            view.setImageBitmap(it)
            return
        }
        view.setImageDrawable(placeholders[view])
        scope.launch {
            val bitmap = fetch(url, maxPx) ?: return@launch
            cache.put(key, bitmap)
            withContext(Dispatchers.Main) {
                if (view.tag == key) view.setImageBitmap(bitmap)
            }
        }
    }

    /** Downloads and decodes one image; null on any failure. */
    private fun fetch(url: String, maxPx: Int): Bitmap? = try {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val bytes = if (response.isSuccessful) response.body?.bytes() else null
            if (bytes == null) {
                null
            } else {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Halves the size while the longest side stays at or above maxPx.
                var sample = 1
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
                BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }
                )
            }
        }
    } catch (_: Exception) {
        null
    }
}
