/*
 * Parses one playlist with CRLF line ends that mixes attribute case, commas inside quotes, #EXTGRP
 * groups, option and blank lines, a URL with no #EXTINF and an #EXTINF with no name. It then
 * checks the resulting items, the EPG URLs from the header and the count of skipped lines.
 */
package com.dratatix.player.rules

import com.dratatix.player.data.M3uItem
import com.dratatix.player.data.M3uParser
import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    /**
     * trimIndent runs first, so the replace turns every line end into CRLF and the parser must
     * cope with the trailing CR.
     */
    private val playlist = M3uParser.parse(
        """
        #EXTM3U x-tvg-url="http://a/epg.xml, http://b/epg.xml.gz"
        #EXTINF:-1 TVG-ID="one.es" tvg-logo="http://l/1.png" group-title="News, Intl",Canal Uno
        http://s/1.ts
        #EXTGRP:Sports
        #EXTINF:-1 tvg-id="two",Deportes
        #EXTVLCOPT:http-user-agent=x

        http://s/2.ts
        http://s/orphan.ts
        #EXTINF:-1 tvg-id="three"
        http://s/3.ts
        #EXTINF:-1,Otro
        http://s/4.ts
        """.trimIndent().replace("\n", "\r\n"),
    )

    /**
     * The upper-case TVG-ID is still read, the comma inside the quoted group-title does not end
     * the attributes, and Otro has no group-title but keeps Sports from the earlier #EXTGRP.
     */
    @Test fun entriesTakeAttributesNameAndGroupFallback() {
        assertEquals(
            listOf(
                M3uItem("Canal Uno", "http://s/1.ts", "one.es", "http://l/1.png", "News, Intl"),
                M3uItem("Deportes", "http://s/2.ts", "two", "", "Sports"),
                M3uItem("Otro", "http://s/4.ts", "", "", "Sports"),
            ),
            playlist.items,
        )
    }

    @Test fun headerEpgUrlsAndUnnamedUrlsSkipped() {
        assertEquals(listOf("http://a/epg.xml", "http://b/epg.xml.gz"), playlist.headerEpgUrls)
        // The items above leave out orphan.ts and 3.ts, and the parser reports two skipped lines.
        assertEquals(2, playlist.skippedLines)
    }
}
