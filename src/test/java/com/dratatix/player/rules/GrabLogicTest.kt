/*
 * Unit tests for GrabLogic's pure helpers. These cover HLS playlist parsing into variants or
 * segments with resolved URLs, choosing a variant, deciding whether a URL kind and playlist can be
 * downloaded, and classifying URLs by extension. They also cover recording windows for now or for
 * a programme, percent and cap arithmetic, and turning a title into a file name.
 */
package com.dratatix.player.rules

import com.dratatix.player.data.GrabLogic
import com.dratatix.player.data.GrabLogic.Segment
import com.dratatix.player.data.GrabLogic.SegmentKind
import com.dratatix.player.data.GrabLogic.UrlKind
import com.dratatix.player.data.GrabLogic.Window
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GrabLogicTest {
    private val grab = GrabLogic

    /**
     * BANDWIDTH is read and AVERAGE-BANDWIDTH ignored, so the first variant is 500,000 rather than
     * 9,000,000. Relative URIs resolve against the playlist's directory with its query dropped,
     * root-relative ones against the host, and absolute ones are kept. Of the two variants tied at
     * 2,500,000, index 1, the earlier, wins, and a master playlist is not downloadable.
     */
    @Test fun masterPlaylistPicksHighestBandwidthAndIsNotDownloadable() {
        val p = grab.parsePlaylist(
            """
            #EXTM3U
            #EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=9000000,BANDWIDTH=500000,CODECS="avc1.4d401f,mp4a.40.2"
            low/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720
            /hd/index.m3u8?t=1
            #EXT-X-STREAM-INF:BANDWIDTH=2500000
            http://cdn/other.m3u8
            """.trimIndent(),
            "http://h.tv/live/master.m3u8?token=x",
        )
        assertFalse(p.isMedia)
        assertEquals(
            listOf("http://h.tv/live/low/index.m3u8", "http://h.tv/hd/index.m3u8?t=1", "http://cdn/other.m3u8"),
            p.variantUris,
        )
        assertEquals(listOf(500_000L, 2_500_000L, 2_500_000L), p.variantBandwidths)
        assertEquals(1, grab.bestVariantIndex(p))
        assertFalse(grab.downloadSupported(UrlKind.HLS, p))
    }

    /**
     * Segment URIs resolve against the media playlist's directory, and text after the duration's
     * comma is ignored. With ENDLIST present, .ts segments make the playlist downloadable.
     */
    @Test fun mediaPlaylistReadsSegments() {
        val p = grab.parsePlaylist(
            """
            #EXTM3U
            #EXT-X-TARGETDURATION:6
            #EXT-X-MEDIA-SEQUENCE:120
            #EXTINF:5.5,
            seg120.ts
            #EXTINF:6.0,title
            seg121.ts
            #EXT-X-ENDLIST
            """.trimIndent(),
            "http://h.tv/live/hd/index.m3u8",
        )
        assertTrue(p.isMedia && p.endList)
        assertEquals(
            listOf(Segment("http://h.tv/live/hd/seg120.ts", 5.5), Segment("http://h.tv/live/hd/seg121.ts", 6.0)),
            p.segments,
        )
        assertEquals(120L to 6, p.mediaSequence to p.targetDurationSeconds)
        assertEquals(SegmentKind.TS, p.segmentKind)
        assertTrue(grab.downloadSupported(UrlKind.HLS, p))
    }

    /**
     * EXT-X-MAP marks fragmented MP4 and resolves its init URI. A .aac segment is OTHER and not
     * downloadable, a missing playlist is not downloadable, and a progressive URL needs no
     * playlist.
     */
    @Test fun segmentKindFromMapOrExtension() {
        val fmp4 = grab.parsePlaylist("#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\nchunk1.m4s\n", "http://h/a/x.m3u8")
        assertEquals(SegmentKind.FMP4, fmp4.segmentKind)
        assertEquals("http://h/a/init.mp4", fmp4.initSegmentUri)
        val audio = grab.parsePlaylist("#EXTINF:4,\nsound1.aac\n", "http://h/a/x.m3u8")
        assertEquals(SegmentKind.OTHER, audio.segmentKind)
        assertFalse(grab.downloadSupported(UrlKind.HLS, audio))
        assertFalse(grab.downloadSupported(UrlKind.HLS, null))
        assertTrue(grab.downloadSupported(UrlKind.PROGRESSIVE))
    }

    /**
     * Query and fragment are cut before the extension is read, so a .ts in the query is ignored,
     * MKV comes back lower-case, and a dot in a directory name gives an empty extension.
     */
    @Test fun classifyAndExtensionIgnoreQueryAndFragment() {
        assertEquals(UrlKind.HLS, grab.classifyUrl("http://h/live.M3U8?token=a.ts"))
        assertEquals(UrlKind.PROGRESSIVE, grab.classifyUrl("http://h/movie.mp4#t=.m3u8"))
        assertEquals("mkv", grab.extensionOf("http://h/v/Film.MKV?x=1.ts"))
        assertEquals("", grab.extensionOf("http://h/v.d/stream"))
    }

    @Test fun recordWindows() {
        val now = 1_000_000_000L
        // Recording now spans exactly two hours, 7,200,000 ms, from the given time.
        assertEquals(Window(true, now, now + 7_200_000L), grab.windowForNow(now))
        // Programme bounds are given in seconds and returned in ms, so 999,000 becomes
        // 999,000,000. A programme already running at now starts now.
        assertEquals(Window(true, 999_000_000L, 1_002_000_000L), grab.windowForProgram(999_000, 1_002_000, now))
        assertFalse(grab.windowForProgram(1_001_000, 1_002_000, now)!!.startsNow)
        // A programme ending exactly at now gives null, as does one with zero length.
        assertNull(grab.windowForProgram(998_000, 1_000_000, now))
        assertNull(grab.windowForProgram(1_005_000, 1_005_000, now))
    }

    @Test fun percentAndCap() {
        // The result is capped at 100, so 15 of 10 gives 100, and a zero total gives 0 instead of
        // dividing.
        assertEquals(100, grab.percent(15, 10))
        assertEquals(0, grab.percent(5, 0))
        // 900 plus 100 equals the 1,000 cap and fits, while 901 goes one over and does not; a cap
        // of 0 accepts even a huge size, as the last line shows.
        assertTrue(grab.fitsInCap(900, 1000, 100))
        assertFalse(grab.fitsInCap(901, 1000, 100))
        assertTrue(grab.fitsInCap(Long.MAX_VALUE / 2, 0, 1))
    }

    @Test fun fileBaseReplacesUnsafeCharacters() {
        // The colon and slash become underscores, and the trailing question mark leaves nothing at
        // the end. A name with nothing left falls back to "rec", and 80 characters are cut to 60.
        assertEquals("News_ 24_7", grab.safeFileBase("News: 24/7?", "rec"))
        assertEquals("rec", grab.safeFileBase("../", "rec"))
        assertEquals(60, grab.safeFileBase("a".repeat(80), "rec").length)
    }
}
