package com.dratatix.player.data

/** How a device key is shown to the user. */
object DeviceKeyFormat {

    /** Groups of four joined by '-', e.g. "ABCDEFGH" becomes "ABCD-EFGH"; existing separators are dropped. */
    fun displayKey(fullKey: String): String =
        fullKey.replace(" ", "").replace("-", "").uppercase().chunked(4).joinToString("-")
}
