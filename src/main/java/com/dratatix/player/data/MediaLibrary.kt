package com.dratatix.player.data

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Biblioteca local de la app (descargas + grabaciones), respaldada por un JSON en
 * `filesDir/media-library.json` (JSONObject/JSONArray de org.json).
 *
 * No es una DB: todo acceso al archivo pasa por una `synchronized` sobre un único lock.
 *
 * La cuota total (descargas+grabaciones) se lee/escribe con [capBytes]/[setCapBytes]
 * en prefs `innova_library`.
 */
object MediaLibrary {

    /**
     * The whole library lives in this one file, and every change rewrites the full array.
     */
    private const val FILE_NAME = "media-library.json"
    private const val PREFS = "innova_library"
    private const val KEY_CAP = "cap_bytes"

    /**
     * A single monitor guards every read and write, so the read-modify-write in put and update
     * never interleaves with another within this process.
     */
    private val lock = Any()

    // ----------------------------------------------------------------
    // Paths
    // ----------------------------------------------------------------
    fun newId(): String = UUID.randomUUID().toString()

    /**
     * mkdirs runs on every call, so callers always get a path that already exists, even after the
     * folder was deleted.
     */
    fun recordingsDir(context: Context): File = File(context.filesDir, "grabaciones").also { it.mkdirs() }
    fun downloadsDir(context: Context): File = File(context.filesDir, "descargas").also { it.mkdirs() }

    // ----------------------------------------------------------------
    // Lecturas
    // ----------------------------------------------------------------
    fun all(context: Context): List<LibraryEntry> = synchronized(lock) { readAll(context) }

    /**
     * The lock is held only while reading; the search runs on that snapshot after the lock is
     * released.
     */
    fun get(context: Context, id: String): LibraryEntry? = all(context).firstOrNull { it.id == id }

    /** Entrada (de cualquier estado) de la peli/episodio con `refKey` dado, si existe. */
    fun findByRefKey(context: Context, refKey: String): LibraryEntry? =
        all(context).firstOrNull { it.refKey == refKey && refKey.isNotBlank() }

    /** Grabación en curso sobre el `channelKey` dado, si existe. */
    fun activeRecordingFor(context: Context, channelKey: String): LibraryEntry? =
        all(context).firstOrNull {
            // Kind RECORDING alone would also match finished recordings; state RECORDING narrows
            // the match to one that is still in progress.
            it.kind == LibraryEntry.Kind.RECORDING &&
                it.state == LibraryEntry.State.RECORDING &&
                it.channelKey == channelKey
        }

    // ----------------------------------------------------------------
    // Mutaciones
    // ----------------------------------------------------------------
    /** False when the library file could not be written, so the entry was not saved. */
    fun put(context: Context, entry: LibraryEntry): Boolean {
        // This is an upsert by id: a match is replaced in place, keeping list order, and anything
        // else is appended at the end.
        return synchronized(lock) {
            val list = readAll(context).toMutableList()
            val index = list.indexOfFirst { it.id == entry.id }
            if (index >= 0) list[index] = entry else list.add(entry)
            writeAll(context, list)
        }
    }

    fun update(context: Context, id: String, transform: (LibraryEntry) -> LibraryEntry) {
        synchronized(lock) {
            val list = readAll(context).toMutableList()
            val index = list.indexOfFirst { it.id == id }
            // An unknown id is a no-op: transform is never called and the file is not rewritten.
            if (index < 0) return@synchronized
            // transform runs under the lock, and any library write it makes through another call
            // is overwritten by the writeAll below.
            list[index] = transform(list[index])
            writeAll(context, list)
        }
    }

    /** Borra la entrada Y su(s) carpeta(s) de archivos en disco. */
    fun remove(context: Context, id: String) {
        // The entry is fetched first so its paths are still known after it leaves the list, and a
        // missing id returns without touching disk.
        val entry = get(context, id) ?: return
        synchronized(lock) {
            val list = readAll(context).filter { it.id != id }
            writeAll(context, list)
        }
        // Fuera del lock: el rm -rf no debe bloquear las otras lecturas.
        listOf(entry.playPath, entry.workPath).forEach { path ->
            if (path.isNotBlank()) deleteRecursively(File(path))
        }
    }

    // ----------------------------------------------------------------
    // Uso total + cuota.
    // ----------------------------------------------------------------
    fun usedBytes(context: Context): Long = all(context).sumOf { it.sizeBytes }

    /** Tope total, en bytes. `<= 0` = sin tope. Default 0 (sin tope). */
    fun capBytes(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_CAP, 0L)

    fun setCapBytes(context: Context, value: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_CAP, value).apply()
    }

    /** Sin tope configurado siempre hay lugar; si no, lo decide [GrabLogic.fitsInCap] con un margen de 25 MiB. */
    fun hasRoomForNew(context: Context): Boolean {
        // Usage sums each entry's sizeBytes, not totalBytes; 26_214_400 is 25 × 1024 × 1024.
        val cap = capBytes(context)
        if (cap <= 0L) return true
        return GrabLogic.fitsInCap(usedBytes(context), cap, 26_214_400L)
    }

    // ----------------------------------------------------------------
    // JSON
    // ----------------------------------------------------------------
    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    private fun readAll(context: Context): List<LibraryEntry> {
        val f = file(context)
        // A missing file means an empty library, not an error.
        if (!f.exists()) return emptyList()
        return try {
            val array = JSONArray(f.readText())
            buildList {
                for (i in 0 until array.length()) {
                    // Entries without an id are skipped one at a time, and the rest of the array
                    // still loads.
                    parseEntry(array.getJSONObject(i))?.let { add(it) }
                }
            }
        } catch (e: Exception) {
            // A file that can't be read or parsed is treated as an empty library, and is kept
            // aside so that the next write does not erase its entries.
            f.renameTo(File(f.path + ".bad"))
            emptyList()
        }
    }

    /** Writes beside the file and renames over it, so a failed write leaves the old file whole. */
    private fun writeAll(context: Context, entries: List<LibraryEntry>): Boolean {
        val array = JSONArray()
        entries.forEach { array.put(toJson(it)) }
        val tmp = File(file(context).path + ".tmp")
        return try {
            tmp.writeText(array.toString())
            tmp.renameTo(file(context))
        } catch (e: Exception) {
            tmp.delete()
            false
        }
    }

    private fun toJson(e: LibraryEntry): JSONObject = JSONObject().apply {
        put("id", e.id)
        put("kind", e.kind.name)
        put("title", e.title)
        put("subtitle", e.subtitle)
        put("categoryName", e.categoryName)
        put("section", e.section)
        put("refKey", e.refKey)
        put("channelKey", e.channelKey)
        put("sourceId", e.sourceId)
        put("state", e.state.name)
        put("createdAtMs", e.createdAtMs)
        put("durationMs", e.durationMs)
        put("sizeBytes", e.sizeBytes)
        put("totalBytes", e.totalBytes)
        // Segments are stored as one comma string, sorted so the same set always writes the same
        // text, e.g. {3, 1, 2} becomes "1,2,3".
        put("doneSegments", e.doneSegments.sorted().joinToString(","))
        put("totalSegments", e.totalSegments)
        put("playPath", e.playPath)
        put("sourceUrl", e.sourceUrl)
        put("workPath", e.workPath)
        put("errorCode", e.errorCode)
    }

    private fun parseEntry(json: JSONObject): LibraryEntry? {
        val id = json.optString("id")
        if (id.isBlank()) return null
        val kind = try {
            // A missing or unknown kind name falls back to RECORDING instead of dropping the
            // entry.
            LibraryEntry.Kind.valueOf(json.optString("kind", LibraryEntry.Kind.RECORDING.name))
        } catch (e: Exception) {
            LibraryEntry.Kind.RECORDING
        }
        val state = try {
            // Likewise, a missing or unknown state reads as READY.
            LibraryEntry.State.valueOf(json.optString("state", LibraryEntry.State.READY.name))
        } catch (e: Exception) {
            LibraryEntry.State.READY
        }
        // Blank or non-numeric pieces are dropped: "" gives an empty set, and "1, x,3" gives {1,
        // 3}.
        val doneSegments = json.optString("doneSegments", "").split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()
        return LibraryEntry(
            id = id,
            kind = kind,
            title = json.optString("title"),
            subtitle = json.optString("subtitle"),
            categoryName = json.optString("categoryName"),
            section = json.optString("section"),
            refKey = json.optString("refKey"),
            channelKey = json.optString("channelKey"),
            sourceId = json.optString("sourceId"),
            state = state,
            createdAtMs = json.optLong("createdAtMs"),
            durationMs = json.optLong("durationMs"),
            sizeBytes = json.optLong("sizeBytes"),
            totalBytes = json.optLong("totalBytes"),
            doneSegments = doneSegments,
            totalSegments = json.optInt("totalSegments"),
            playPath = json.optString("playPath"),
            sourceUrl = json.optString("sourceUrl"),
            workPath = json.optString("workPath"),
            errorCode = json.optString("errorCode"),
        )
    }

    private fun deleteRecursively(file: File) {
        try {
            // Children are removed first because File.delete only removes empty directories; a
            // null listFiles skips them.
            if (file.isDirectory) file.listFiles()?.forEach { deleteRecursively(it) }
            file.delete()
        } catch (e: Exception) {
            // Best-effort: lo que no se pudo borrar queda en disco.
        }
    }
}
