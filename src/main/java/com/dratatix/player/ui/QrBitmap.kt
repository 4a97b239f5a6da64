package com.dratatix.player.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a QR code as a plain Bitmap using ZXing's matrix encoder, scaled to [sizePx].
 * Returns null when encoding fails.
 */
internal suspend fun PlaylistsActivity.Companion.qrBitmap(content: String, sizePx: Int): Bitmap? =
    withContext(Dispatchers.Default) {
        // Any encoder failure, such as content too long for a QR code, is caught here and returns
        // null.
        try {
            val matrix = QRCodeWriter().encode(
                content, BarcodeFormat.QR_CODE, sizePx, sizePx,
            )
            // RGB_565 uses two bytes per pixel with no alpha, enough for pure black and white
            // modules.
            val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
            for (x in 0 until sizePx) {
                for (y in 0 until sizePx) {
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) { null }
    }
