/*
 * Fetches remote media over HTTP in two modes: recording, which copies a live or progressive
 * stream into one file until a deadline, and downloading, which saves a resumable file or a folder
 * of HLS segments. Both public entry points ask GrabLogic to classify the URL, then hand off to a
 * progressive or HLS routine on the IO dispatcher. The HLS routines first follow variant playlists
 * to a media playlist, then fetch segments through helpers that retry once. The caller's Control
 * is polled for stop requests and told about byte counts, progress and finished segments. A single
 * OkHttpClient is shared by every request.
 */
package com.dratatix.player.data

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Transport engines for the capture feature. Cancellation is cooperative:
 * the engines poll [Control.shouldStop] between reads and between segments.
 *
 * [Result.Stopped] means the control asked to stop; [Result.Failed] carries
 * an error code ("network", "format" or "space").
 */
class GrabEngine(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build(),
) {

    /**
     * Every outcome carries the bytes written so far, so a caller can report partial work after a
     * stop or an error.
     */
    sealed class Result {
        data class Completed(val bytes: Long) : Result()
        data class Stopped(val bytes: Long) : Result()
        data class Failed(val code: String, val bytes: Long) : Result()
    }

    /**
     * The engines call shouldStop before each read or segment, and call onBytes after each write
     * with the running total; a false answer from onBytes ends the run with the "space" code.
     */
    interface Control {
        fun shouldStop(): Boolean

        /** bytes-so-far; return false when space has run out. */
        fun onBytes(totalBytes: Long): Boolean

        /**
         * The total is -1 whenever the engine does not know the final size, as in both recording
         * paths and in HLS downloads.
         */
        fun onProgress(downloadedBytes: Long, totalBytes: Long) {}

        /**
         * Only the HLS download calls this, passing the same sorted set of finished segment
         * indices each time, so the set keeps growing after earlier calls.
         */
        fun onSegments(done: Set<Int>, total: Int) {}
    }

    // --- copy-stream ---------------------------------------------------

    /**
     * Records the URL into [outputFile] (overwritten): a progressive stream
     * is copied directly, HLS TS segments are concatenated. Ends on
     * end-of-stream or at [stopAtMs].
     */
    suspend fun record(url: String, outputFile: File, stopAtMs: Long, control: Control): Result =
        withContext(Dispatchers.IO) {
            // Any kind other than HLS is treated as a progressive stream.
            when (GrabLogic.classifyUrl(url)) {
                GrabLogic.UrlKind.HLS -> recordHls(url, outputFile, stopAtMs, control)
                else -> recordProgressive(url, outputFile, stopAtMs, control)
            }
        }

    private suspend fun recordProgressive(url: String, outputFile: File, stopAtMs: Long, control: Control): Result {
        var written = 0L
        return try {
            // A non-2xx response counts as a network failure with zero bytes, because nothing has
            // been written yet.
            val response = http.newCall(request(url)).execute()
            if (!response.isSuccessful) {
                response.close()
                return Result.Failed("network", 0)
            }
            val body = response.body ?: return Result.Failed("network", 0)
            body.byteStream().use { input ->
                outputFile.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Stop is checked before the deadline, so a stop request wins even when
                        // the deadline has also passed.
                        if (control.shouldStop()) return Result.Stopped(written)
                        // Reaching the deadline counts as success: the recording is simply cut at
                        // that moment.
                        if (System.currentTimeMillis() >= stopAtMs) return Result.Completed(written)
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        written += read
                        // Progress is reported only after the space check passes, so a rejected
                        // total is never shown as progress.
                        if (!control.onBytes(written)) return Result.Failed("space", written)
                        control.onProgress(written, -1L)
                    }
                }
            }
            // Reached when the server closes the stream before the deadline.
            Result.Completed(written)
        } catch (_: Exception) {
            // An exception raised while a stop is pending, such as a closed connection, is
            // reported as a stop and not as a failure.
            if (control.shouldStop()) Result.Stopped(written) else Result.Failed("network", written)
        }
    }

    private suspend fun recordHls(url: String, outputFile: File, stopAtMs: Long, control: Control): Result {
        var written = 0L
        var mediaUrl = url
        var playlist: GrabLogic.HlsPlaylist? = null
        // At most 3 hops from a variant playlist to a media playlist.
        var hops = 0
        // Each fetch either yields a media playlist or picks a variant to follow. If three fetches
        // still give no media playlist, the null check below returns "format".
        while (playlist == null && hops < 3) {
            hops++
            val fetched = fetchPlaylist(mediaUrl) ?: return Result.Failed("network", written)
            if (fetched.isMedia) {
                if (fetched.segmentKind != GrabLogic.SegmentKind.TS) {
                    // Only TS segments can be concatenated into one file.
                    return Result.Failed("format", written)
                }
                playlist = fetched
            } else {
                val best = GrabLogic.bestVariantIndex(fetched)
                if (best < 0) return Result.Failed("format", written)
                // For example, a master playlist points to a variant playlist, which in turn is
                // fetched as the media playlist on the next hop.
                mediaUrl = fetched.variantUris[best]
            }
        }
        var current: GrabLogic.HlsPlaylist = playlist ?: return Result.Failed("format", written)

        // Starting one below the first sequence number lets every segment of the first playlist
        // pass the skip check.
        var lastSequence = current.mediaSequence - 1
        var consecutiveFailures = 0
        try {
            outputFile.outputStream().use { out ->
                while (true) {
                    if (control.shouldStop()) return Result.Stopped(written)
                    if (System.currentTimeMillis() >= stopAtMs) return Result.Completed(written)

                    val currentPlaylist = current
                    // Segment N of a playlist has sequence mediaSequence + N. If mediaSequence is
                    // 100, the third segment is 102.
                    val sequences = currentPlaylist.segments.indices.map {
                        currentPlaylist.mediaSequence + it
                    }
                    for ((index, segment) in currentPlaylist.segments.withIndex()) {
                        val sequence = sequences[index]
                        // Segments already written in an earlier playlist round are skipped, so a
                        // refreshed live playlist only adds its new segments.
                        if (sequence <= lastSequence) continue
                        if (control.shouldStop()) return Result.Stopped(written)
                        if (System.currentTimeMillis() >= stopAtMs) return Result.Completed(written)
                        // Segments are appended to the one output stream in playlist order.
                        val copied = fetchSegment(segment.uri, out, control)
                        if (copied == null) {
                            // The counter is shared by segment failures and playlist refresh
                            // failures, and it resets only when a segment succeeds.
                            consecutiveFailures++
                            if (consecutiveFailures >= 6) return Result.Failed("network", written)
                            continue // sequence not advanced → retried next playlist round
                        }
                        consecutiveFailures = 0
                        written += copied
                        lastSequence = sequence
                        if (!control.onBytes(written)) return Result.Failed("space", written)
                        control.onProgress(written, -1L)
                    }
                    // A playlist with an end marker means the stream is finished once its segments
                    // are written.
                    if (currentPlaylist.endList) return Result.Completed(written)

                    // The wait is half the target duration, clamped to 2–10 s. A 6 s target waits
                    // 3000 ms, a 1 s target waits 1000 ms, and a 30 s target waits 5000 ms.
                    val waitMs = (currentPlaylist.targetDurationSeconds.coerceIn(2, 10)) * 500L
                    delay(waitMs)
                    val refreshed = fetchPlaylist(mediaUrl)
                    // A failed refresh keeps the old playlist, so the next round re-walks it and
                    // skips every segment already written.
                    if (refreshed == null || !refreshed.isMedia) {
                        consecutiveFailures++
                        if (consecutiveFailures >= 6) return Result.Failed("network", written)
                    } else {
                        current = refreshed
                    }
                }
            }
        } catch (_: Exception) {
            // As in the progressive path, a pending stop turns an exception into Stopped.
            return if (control.shouldStop()) Result.Stopped(written) else Result.Failed("network", written)
        }
    }

    // --- downloadable --------------------------------------------------

    /**
     * Downloads the stream into [workPath]: for a progressive URL the file
     * itself (resumed via Range), for HLS a folder of `seg-%05d.ts` or
     * `seg-%05d.m4s` segments plus `playlist-src.txt` and a local `index.m3u8`.
     */
    suspend fun download(url: String, workPath: File, control: Control): Result =
        withContext(Dispatchers.IO) {
            when (GrabLogic.classifyUrl(url)) {
                GrabLogic.UrlKind.HLS -> downloadHls(url, workPath, control)
                else -> downloadProgressive(url, workPath, control)
            }
        }

    /**
     * The same file serves as a partial part and as the final file: its current length is the
     * resume offset.
     */
    private fun downloadProgressive(url: String, partFile: File, control: Control): Result {
        var written = if (partFile.exists()) partFile.length() else 0L
        return try {
            val builder = request(url).newBuilder()
            // A request with no existing bytes carries no Range header, so the server should
            // answer 200.
            if (written > 0) builder.header("Range", "bytes=$written-")
            val response = http.newCall(builder.build()).execute()
            // 416: the part already covers the whole object.
            if (response.code == 416 && written > 0) {
                response.close()
                return Result.Completed(written)
            }
            // A 206 response appends to the part. A 200 response to a range request sends the
            // whole object, so the part is rewritten from zero.
            val append = if (response.code == 200 && written > 0) {
                written = 0L // server ignored the range — restart
                false
            } else {
                response.code == 206
            }
            // A 206 is already a 2xx code, so in practice this rejects every non-2xx answer.
            if (!response.isSuccessful && response.code != 206) {
                response.close()
                return Result.Failed("network", written)
            }
            val body = response.body ?: return Result.Failed("network", written)
            // With 206 the body holds only the rest of the object. For example, a 1000-byte part
            // plus a 4000-byte body gives a total of 5000.
            val total = if (response.code == 206) {
                written + body.contentLength()
            } else {
                body.contentLength()
            }
            body.byteStream().use { input ->
                FileOutputStream(partFile, append).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (control.shouldStop()) return Result.Stopped(written)
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        written += read
                        if (!control.onBytes(written)) return Result.Failed("space", written)
                        control.onProgress(written, total)
                    }
                }
            }
            Result.Completed(written)
        } catch (_: Exception) {
            if (control.shouldStop()) Result.Stopped(written) else Result.Failed("network", written)
        }
    }

    private suspend fun downloadHls(url: String, workDir: File, control: Control): Result {
        // The folder is reused across calls. Files already present with a non-zero length are
        // treated as finished.
        workDir.mkdirs()
        var mediaUrl = url
        var playlist: GrabLogic.HlsPlaylist? = null
        var hops = 0
        while (playlist == null && hops < 3) {
            hops++
            val fetched = fetchPlaylist(mediaUrl) ?: return Result.Failed("network", 0)
            if (fetched.isMedia) {
                playlist = fetched
            } else {
                val best = GrabLogic.bestVariantIndex(fetched)
                if (best < 0) return Result.Failed("format", 0)
                mediaUrl = fetched.variantUris[best]
            }
        }
        val media = playlist ?: return Result.Failed("format", 0)
        // Unlike recording, a non-TS media playlist may pass here, subject to GrabLogic's check.
        if (!GrabLogic.downloadSupported(GrabLogic.UrlKind.HLS, media)) {
            return Result.Failed("format", 0)
        }

        // Resume integrity: the stored source playlist must list the same
        // segment URIs, else all other files in the folder are discarded.
        val snapshotFile = File(workDir, "playlist-src.txt")
        // The snapshot is the segment URIs joined by newlines, and it is compared exactly against
        // the stored text.
        val snapshot = media.segments.joinToString("\n") { it.uri }
        if (snapshotFile.exists() && snapshotFile.readText() != snapshot) {
            // On a mismatch, the old segments, init file and index are removed, so the loop below
            // fetches everything again.
            workDir.listFiles()?.forEach { if (it.name != "playlist-src.txt") it.delete() }
        }
        snapshotFile.writeText(snapshot)

        val isFmp4 = media.segmentKind == GrabLogic.SegmentKind.FMP4
        val extension = if (isFmp4) "m4s" else "ts"
        var written = 0L
        // This holds the indices of finished segments, both those found on disk and those
        // downloaded now.
        val done = sortedSetOf<Int>()

        // fMP4 init segment first.
        media.initSegmentUri?.let { initUri ->
            val initFile = File(workDir, "init.mp4")
            // An init file that is missing or empty is fetched again. An existing one only adds
            // its size to the byte count.
            if (!initFile.exists() || initFile.length() <= 0L) {
                val got = downloadToFile(initUri, initFile) ?: return Result.Failed("network", 0)
                written += got
            } else {
                written += initFile.length()
            }
        }

        // Segments are fetched one at a time in order. The first failure ends the run, and the
        // files already finished stay on disk for a later resume.
        for ((index, segment) in media.segments.withIndex()) {
            if (control.shouldStop()) {
                control.onSegments(done, media.segments.size)
                return Result.Stopped(written)
            }
            // Index 7 gives "seg-00007.ts", or "seg-00007.m4s" for fMP4.
            val file = File(workDir, "seg-%05d.%s".format(index, extension))
            // Files found on disk do not trigger onBytes or onProgress. They only add to done and
            // to the byte count.
            if (file.exists() && file.length() > 0L) {
                done += index
                written += file.length()
                continue
            }
            val got = downloadToFile(segment.uri, file)
            if (got == null) {
                control.onSegments(done, media.segments.size)
                return Result.Failed("network", written)
            }
            written += got
            done += index
            // The segment is kept and counted as done even when space runs out.
            if (!control.onBytes(written)) {
                control.onSegments(done, media.segments.size)
                return Result.Failed("space", written)
            }
            control.onSegments(done, media.segments.size)
            control.onProgress(written, -1L)
        }

        // Local index.m3u8 over the downloaded segments.
        val local = StringBuilder("#EXTM3U\n#EXT-X-VERSION:6\n")
        // HLS requires a target duration, so a value of zero or less is raised to 1.
        local.append("#EXT-X-TARGETDURATION:").append(media.targetDurationSeconds.coerceAtLeast(1)).append('\n')
        local.append("#EXT-X-MEDIA-SEQUENCE:0\n")
        if (media.initSegmentUri != null) local.append("#EXT-X-MAP:URI=\"init.mp4\"\n")
        // The index lists every segment by its local name, whether or not this run downloaded it;
        // it is written only after the loop has finished.
        for ((index, segment) in media.segments.withIndex()) {
            local.append("#EXTINF:").append(segment.durationSeconds).append(",\n")
            local.append("seg-%05d.%s".format(index, extension)).append('\n')
        }
        local.append("#EXT-X-ENDLIST\n")
        File(workDir, "index.m3u8").writeText(local.toString())
        // The total includes bytes of files that were already on disk from earlier runs.
        return Result.Completed(written)
    }

    // --- shared HTTP helpers --------------------------------------------

    private fun request(url: String): Request =
        Request.Builder().url(url).header("User-Agent", "InnovaPlayer/0.7").get().build()

    /**
     * Any non-2xx answer, missing body, body without the #EXTM3U tag, or exception gives null.
     */
    private fun fetchPlaylist(url: String): GrabLogic.HlsPlaylist? = try {
        val response = http.newCall(request(url)).execute()
        if (!response.isSuccessful) {
            response.close()
            null
        } else {
            val body = response.body?.string()
            if (body == null || !body.contains("#EXTM3U")) null
            else GrabLogic.parsePlaylist(body, url)
        }
    } catch (_: Exception) {
        null
    }

    /** Streams one segment into [output]; null on failure. */
    private fun fetchSegment(url: String, output: FileOutputStream, control: Control): Long? {
        // Where this segment starts in the output, so that a failed attempt's bytes are cut off.
        val start = output.channel.position()
        // There are two attempts in all. A non-2xx answer or a missing body moves on to the next
        // attempt without writing anything.
        repeat(2) {
            try {
                val response = http.newCall(request(url)).execute()
                if (!response.isSuccessful) {
                    response.close()
                    return@repeat
                }
                val body = response.body ?: return@repeat
                var copied = 0L
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // On a stop, the bytes copied so far are returned, and they stay in the
                        // output.
                        if (control.shouldStop()) return copied
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                    }
                }
                // Flushing before returning means the bytes have been handed on before the next
                // segment's start position is read.
                output.flush()
                return copied
            } catch (_: Exception) {
                // Retry once, from the segment's start: the partial bytes are cut off.
                output.channel.truncate(start)
            }
            // After a failed attempt, a pending stop gives up instead of trying again.
            if (control.shouldStop()) return null
        }
        return null
    }

    /** Writes a whole object to [target] (via a temp file); null on failure. */
    private fun downloadToFile(url: String, target: File): Long? {
        // Writing to a temp file and then renaming means a partly written object never shows up
        // under the target name, which would count as finished.
        val tmp = File(target.parentFile, target.name + ".tmp")
        // There are two attempts. The second one reopens the temp file from the start, which
        // overwrites the bytes of the first.
        repeat(2) {
            try {
                val response = http.newCall(request(url)).execute()
                if (!response.isSuccessful) {
                    response.close()
                    return@repeat
                }
                val body = response.body ?: return@repeat
                var copied = 0L
                body.byteStream().use { input ->
                    tmp.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            copied += read
                        }
                    }
                }
                // A failed rename returns null at once, with no second attempt.
                return if (tmp.renameTo(target)) copied else {
                    tmp.delete()
                    null
                }
            } catch (_: Exception) {
                // retry once
            }
        }
        // After both attempts fail, the temp file is removed, so only whole objects stay in the
        // folder.
        tmp.delete()
        return null
    }
}
