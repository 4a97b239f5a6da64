package com.dratatix.player.data

import android.content.Context
import android.util.Xml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Carga una guía XMLTV desde una URL remota. Cachea el XML en disco para no
 * re-descargarlo en cada refresco (frescura de 6 horas) y lo parsea en streaming
 * con XmlPullParser, guardando solo los programas que caen en la ventana útil.
 */
object XmltvRepository {

    private const val PREFS = "innova_xmltv_cache"
    private const val FRESH_SECONDS = 6 * 60 * 60L   // 6 horas

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // Cache en memoria de la guía parseada, por url de feed.
    private val parsedCache = HashMap<String, XmltvGuide>()

    /** Descarta la guía parseada en memoria para que la próxima consulta vuelva a cargarla. */
    fun invalidate(url: String?) {
        if (url != null) parsedCache.remove(url)
    }

    /**
     * Construye la guía a partir de varios feeds. Aplica a cada programa el
     * **desfase** de su feed (en minutos). Y a igualdad de canal gana el primer
     * feed (el orden de [feeds] define la prioridad).
     */
    suspend fun mergedGuide(context: Context, feeds: List<EpgFeed>): XmltvGuide =
        withContext(Dispatchers.IO) {
            if (feeds.isEmpty()) return@withContext XmltvGuide.EMPTY
            val merged = LinkedHashMap<String, List<EpgProgram>>()
            var channels = 0
            var programs = 0
            for (feed in feeds) {
                val g = guideFor(context, feed.url) ?: continue
                // For example, offsetMinutes = -90 gives -5400 seconds, applied to both start and
                // stop.
                val shiftSec = feed.offsetMinutes * 60L
                for ((key, list) in g.byKey) {
                    // The first feed that supplies a key wins. Later feeds never replace or extend
                    // its list.
                    if (key !in merged) {
                        // With no offset the source list is reused rather than copied.
                        merged[key] = if (shiftSec == 0L) list
                            else list.map {
                                it.copy(
                                    startEpochSeconds = it.startEpochSeconds + shiftSec,
                                    stopEpochSeconds = it.stopEpochSeconds + shiftSec,
                                )
                            }
                    }
                }
                // These totals add up every feed's own counts, including channels whose keys were
                // skipped above.
                channels += g.channelCount
                programs += g.programCount
            }
            XmltvGuide(merged, channels, programs)
        }

    /** Parsea la guía de una URL (desde el XML cacheado o descargándolo si caducó). null si no hay datos. */
    suspend fun guideFor(context: Context, url: String): XmltvGuide? {
        parsedCache[url]?.let { return it }
        val file = cacheFile(context, url)
        val fetchedAt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(keyOf(url), 0L)
        val now = System.currentTimeMillis() / 1000
        // A stored time of 0 means no successful download was recorded, so a file without a
        // timestamp counts as stale.
        val cacheFresh = file.exists() && fetchedAt > 0L && (now - fetchedAt) < FRESH_SECONDS

        if (!cacheFresh) {
            // If the download fails but an older file exists, that stale file is parsed anyway.
            // Its timestamp is left as is, so a later load, after invalidate(), tries to download
            // again.
            val downloaded = download(context, url, file)
            if (downloaded) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(keyOf(url), now).apply()
            } else if (!file.exists()) {
                return null  // no se pudo descargar y no hay caché
            }
        }

        // A parse failure is cached as an empty guide rather than null, so this URL is not
        // re-parsed until invalidate() is called.
        val guide = try { parseFile(file) } catch (_: Exception) { XmltvGuide.EMPTY }
        parsedCache[url] = guide
        return guide
    }

    private fun download(context: Context, url: String, target: File): Boolean {
        // The transfer goes to a file beside the target, which replaces it only once complete, so
        // a broken transfer leaves the older guide in place.
        val part = File(target.path + ".part")
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "InnovaPlayer/0.5")
                .get()
                .build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val body = resp.body ?: return false
                target.parentFile?.mkdirs()
                body.byteStream().use { input -> part.outputStream().use { out -> input.copyTo(out) } }
                // A missing or empty file counts as a failed download.
                part.exists() && part.length() > 0 && part.renameTo(target)
            }
        } catch (_: Exception) {
            false
        } finally {
            part.delete()
        }
    }

    /**
     * Parsea el XML XMLTV en streaming y se queda solo con los programas que
     * solapan la ventana [-48h, +8 días] respecto a ahora (el resto se descartan
     * para no disparar la memoria).
     */
    private fun parseFile(file: File): XmltvGuide {
        val byKey = LinkedHashMap<String, MutableList<EpgProgram>>()
        // nombres visibles de cada canal, por su id
        val channelNames = HashMap<String, MutableList<String>>()

        var channelCount = 0
        var programCount = 0

        val nowSec = System.currentTimeMillis() / 1000
        val windowStart = nowSec - 2 * 24 * 3600L
        // The window runs from 48 hours before now to 8 days after it.
        val windowEnd = nowSec + 8 * 24 * 3600L   // ventana de 8 días hacia adelante

        file.inputStream().use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, null)

            var event = parser.eventType
            var currentChannelId: String? = null
            var inDisplayName = false

            // estado del programa en curso
            var progChannel: String? = null
            var progStart = 0L
            var progEnd = 0L
            var progTitle = ""
            var progDesc = ""
            var inTitle = false
            var inDesc = false

            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "channel" -> {
                            currentChannelId = parser.getAttributeValue(null, "id")
                            channelCount++
                        }
                        "display-name" -> if (currentChannelId != null) inDisplayName = true
                        "programme" -> {
                            progChannel = parser.getAttributeValue(null, "channel")
                            progStart = parseXmltvTime(parser.getAttributeValue(null, "start"))
                            progEnd = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                            progTitle = ""
                            progDesc = ""
                        }
                        "title" -> if (progChannel != null) inTitle = true
                        "desc" -> if (progChannel != null) inDesc = true
                    }
                    XmlPullParser.TEXT -> {
                        val text = parser.text.orEmpty()
                        when {
                            inDisplayName && currentChannelId != null -> {
                                val names = channelNames.getOrPut(currentChannelId) { mutableListOf() }
                                if (text.isNotBlank()) names += text.trim()
                            }
                            // Text may arrive split across several TEXT events, so it is appended
                            // rather than assigned.
                            inTitle -> progTitle += text
                            inDesc -> progDesc += text
                        }
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "display-name" -> inDisplayName = false
                        "channel" -> currentChannelId = null
                        "title" -> inTitle = false
                        "desc" -> inDesc = false
                        "programme" -> {
                            val chId = progChannel
                            // This rejects unparsed times (0) and empty or inverted intervals. It
                            // keeps any programme that overlaps the window, even one starting
                            // before it.
                            if (chId != null && progStart in 1..<progEnd &&
                                progEnd > windowStart && progStart < windowEnd
                            ) {
                                val program = EpgProgram(
                                    title = progTitle.trim(),
                                    description = progDesc.trim(),
                                    startEpochSeconds = progStart,
                                    stopEpochSeconds = progEnd,
                                    false,
                                )
                                byKey.getOrPut(chId) { mutableListOf() }.add(program)
                                // indexa también por cada nombre visible del canal
                                channelNames[chId]?.forEach { name ->
                                    val key = XmltvGuide.normalizeKey(name)
                                    if (key.isNotBlank() && key != chId) {
                                        byKey.getOrPut(key) { mutableListOf() }.add(program)
                                    }
                                }
                                // Counted once per programme, even when it is indexed under
                                // several keys.
                                programCount++
                            }
                            // Clearing this stops title or desc tags outside a programme from
                            // being captured.
                            progChannel = null
                        }
                    }
                }
                event = parser.next()
            }
        }

        // Lists are ordered by start and then by stop, so programmes with equal starts stay in a
        // stable order.
        val sorted = byKey.mapValues { (_, list) ->
            list.sortedWith(compareBy({ it.startEpochSeconds }, { it.stopEpochSeconds }))
        }
        return XmltvGuide(sorted, channelCount, programCount)
    }

    /**
     * Parsea el formato de fecha XMLTV: "yyyyMMddHHmmss +ZZZZ" o solo "yyyyMMddHHmmss".
     * Devuelve epoch segundos. 0 si no se puede parsear.
     */
    private fun parseXmltvTime(raw: String?): Long {
        val s = raw?.trim().orEmpty()
        // Strings shorter than the 14-digit date yield 0, which the programme filter rejects.
        if (s.length < 14) return 0
        val datePart = s.substring(0, 14)
        val tzPart = s.substring(14).trim()
        return try {
            // With no offset, or with Z or UTC, the time is read as UTC.
            if (tzPart.isEmpty() || tzPart == "Z" || tzPart.equals("UTC", true)) {
                val f = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                (f.parse(datePart)?.time ?: 0L) / 1000L
            } else {
                // An offset such as "+0100" makes the epoch result 3600 seconds earlier than the
                // same wall time in UTC.
                val f = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
                (f.parse("$datePart $tzPart")?.time ?: 0L) / 1000L
            }
        } catch (_: Exception) {
            0L
        }
    }

    private fun keyOf(url: String): String = "fetched_at_${url.hashCode()}"

    private fun cacheFile(context: Context, url: String): File {
        val dir = File(context.cacheDir, "xmltv").apply { mkdirs() }
        // A negative hash would start with "-", which is replaced with "m" in the file name.
        return File(dir, "guide_${url.hashCode().toString().replace("-", "m")}.xml")
    }
}
