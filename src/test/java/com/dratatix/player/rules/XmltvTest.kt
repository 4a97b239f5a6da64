/*
 * Checks XmltvRepository on guides read from its disk cache or from a MockWebServer feed: which
 * programmes are kept and under which keys, what missing or broken feeds give, that a refresh cut
 * off partway keeps the older guide, and how mergedGuide combines feeds. Times come from the real
 * clock, with t at the start of the current UTC hour, so the assertions hold whenever the tests
 * run.
 */
package com.dratatix.player.rules

import android.app.Application
import android.content.Context
import com.dratatix.player.data.EpgFeed
import com.dratatix.player.data.XmltvGuide
import com.dratatix.player.data.XmltvRepository
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XmltvTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis() / 1000
    /**
     * Floored to the hour so that offsets from t stay whole and line up with the +0100 case.
     */
    private val t = now - now % 3600

    /**
     * XMLTV time in UTC with no offset; an offset is appended only where a case needs one.
     */
    private fun at(sec: Long) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(sec * 1000))

    private fun prog(ch: String, start: String, stop: String, title: String) =
        """<programme channel="$ch" start="$start" stop="$stop"><title>$title</title></programme>"""

    /** Puts [xml] where the repository caches [name]'s url; the url is unreachable, so that copy is parsed. */
    private fun cached(name: String, xml: String?): String {
        val url = "http://127.0.0.1:9/rules-$name.xml"
        val dir = File(c.cacheDir, "xmltv").apply { mkdirs() }
        // The name must match the repository's own cache naming (guide_ plus the URL's hashCode
        // with minus written as m); otherwise the repository finds nothing and these tests read no
        // guide.
        if (xml != null) File(dir, "guide_${url.hashCode().toString().replace("-", "m")}.xml").writeText(xml)
        return url
    }

    @Test fun keepsProgrammesInWindowUnderIdAndDisplayName(): Unit = runBlocking {
        val url = cached(
            "window",
            """<tv>
            <channel id="c1"><display-name>Canal Uno HD+</display-name></channel>
            <channel id="c2"><display-name>C2</display-name></channel>
            ${prog("c1", at(t + 3600) + " +0100", at(t + 1800), " News &amp; Weather ")}
            ${prog("c1", at(t - 3600), at(t), "Before")}
            ${prog("c1", at(now - 49 * 3600), at(now - 47 * 3600), "Edge")}
            ${prog("c1", at(now - 72 * 3600), at(now - 71 * 3600), "Too old")}
            ${prog("c1", at(now + 9 * 86_400), at(now + 9 * 86_400 + 3600), "Too late")}
            ${prog("c1", at(t + 7200), at(t + 3600), "Inverted")}
            ${prog("c1", "2024", at(t), "No start")}
            ${prog("c2", at(t), at(t + 600), "Two")}
            </tv>""",
        )
        val guide = XmltvRepository.guideFor(c, url)!!
        val c1 = guide.byKey.getValue("c1")
        // Sorted by start: the +0100 programme is trimmed and unescaped; Edge starts 49 hours back
        // but ends 47 hours back and is kept; the programmes 71 hours back and 9 days ahead, the
        // inverted one and the one with an unparsable start are dropped.
        assertEquals(listOf("Edge", "Before", "News & Weather"), c1.map { it.title })
        // The +0100 offset moves at(t + 3600) back to t, so its stop at t + 1800 now comes after
        // its start.
        assertEquals(t to t + 1800, c1[2].startEpochSeconds to c1[2].stopEpochSeconds)
        // The display name is also a key, lowercased and without its +, and maps to the same list
        // as c1.
        assertEquals(c1, guide.byKey["canal uno hd"])
        assertEquals(1, guide.byKey.getValue("c2").size)
        // Four programmes: three on c1 and one on c2.
        assertEquals(2 to 4, guide.channelCount to guide.programCount)
    }

    @Test fun missingOrBrokenFeeds(): Unit = runBlocking {
        // With no cached copy and an unreachable URL the result is null, while an unparsable
        // cached copy gives the EMPTY guide instead.
        assertNull(XmltvRepository.guideFor(c, cached("missing", null)))
        assertEquals(XmltvGuide.EMPTY, XmltvRepository.guideFor(c, cached("broken", "<tv><programme")))
    }

    @Test fun aRefreshBrokenOffPartwayKeepsTheStaleGuide(): Unit = runBlocking {
        // Forty ten-minute programmes from t on.
        val xml = "<tv>" + (0 until 40).joinToString("") { prog("c1", at(t + it * 600L), at(t + it * 600L + 600), "P$it") } + "</tv>"
        val feed = MockWebServer()
        feed.enqueue(MockResponse().setBody(xml))
        feed.enqueue(MockResponse().setBody(xml).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        feed.start(InetAddress.getByName("127.0.0.1"), 0)
        val url = feed.url("/rules-stale.xml").toString()
        assertEquals(40, XmltvRepository.guideFor(c, url)!!.programCount)
        // Its download time forgotten, the copy on disk is stale; the refresh breaks off.
        c.getSharedPreferences("innova_xmltv_cache", Context.MODE_PRIVATE).edit().clear().commit()
        // Drops the guide kept from the first call, so the next guideFor downloads again;
        // requestCount 2 below shows that it did.
        XmltvRepository.invalidate(url)
        val kept = XmltvRepository.guideFor(c, url)!!
        feed.shutdown()
        assertEquals(2, feed.requestCount)
        // The broken download did not replace the 40 programmes already saved.
        assertEquals(40, kept.programCount)
    }

    @Test fun mergeShiftsByFeedOffsetAndFirstFeedWins(): Unit = runBlocking {
        val a = cached("a", "<tv>" + prog("c1", at(t), at(t + 600), "A") + "</tv>")
        val b = cached("b", "<tv>" + prog("c1", at(t), at(t + 600), "B") + prog("c3", at(t), at(t + 600), "C") + "</tv>")
        // The first feed has no copy and adds nothing; a is shifted by -90 minutes, so t becomes t
        // - 5400; b's c1 loses to a, which comes earlier, but b's c3 is kept, and programCount 3
        // includes b's losing entry.
        val guide = XmltvRepository.mergedGuide(c, listOf(EpgFeed(cached("none", null), 0), EpgFeed(a, -90), EpgFeed(b, 0)))
        val c1 = guide.byKey.getValue("c1").single()
        assertEquals("A", c1.title)
        assertEquals(t - 5400 to t - 4800, c1.startEpochSeconds to c1.stopEpochSeconds)
        assertEquals(t, guide.byKey.getValue("c3").single().startEpochSeconds)
        assertEquals(3, guide.programCount)
    }
}
