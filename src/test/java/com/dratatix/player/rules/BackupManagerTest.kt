/*
 * Round-trips every store through BackupManager's JSON export and import. setUp fills sources,
 * groups, hidden categories, EPG sources, a favourite, the buffer setting and parental sections.
 * One test wipes or changes them and checks that import restores all of them except the Xtream
 * password. Another re-imports onto live data and checks that entries are updated in place with
 * the password kept, and a third checks that bad input is rejected.
 */
package com.dratatix.player.rules

import android.app.Application
import android.content.Context
import com.dratatix.player.data.BackupManager
import com.dratatix.player.data.EpgSourcesStore
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.GroupsStore
import com.dratatix.player.data.ImportReport
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.data.PlaybackSettings
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SecretBox
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.XtreamLoadException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupManagerTest {
    /**
     * The Robolectric application context is shared by every store call in this class.
     */
    private val c: Context = RuntimeEnvironment.getApplication()
    private val movie = FavoriteEntry(FavoriteEntry.TYPE_MOVIE, 7L, "Film", "")

    /**
     * SecretBox is initialised before any store is written. The active source and group data all
     * hang off the Xtream source's id.
     */
    @Before fun setUp() {
        SecretBox.init(c)
        // The server is given without a scheme and with a trailing slash; import hands it back as
        // the normalised base checked in the first test.
        val x = SourcesStore.addXtream(c, "Main", "panel.example:8080/", "joe", "pw")
        val m = SourcesStore.addM3u(c, "Radio", "http://l/radio.m3u", listOf("http://l/epg.xml"), true)
        SourcesStore.setActive(c, x.id)
        val group = GroupsStore.createGroup(c, x.id, "Sports")
        GroupsStore.setChannelInGroup(c, x.id, group.id, "http://s/1.ts", true)
        GroupsStore.setCategoryHidden(c, m.id, "News", true)
        EpgSourcesStore.add(c, "Guide", "http://g/guide.xml", 60)
        FavoritesStore.toggle(c, movie)
        PlaybackSettings.setBufferSeconds(c, 60)
        ParentalStore.setBlockedSections(c, setOf(ParentalStore.SECTION_MOVIES))
    }

    @Test fun importRestoresWipedInstallWithoutXtreamPassword() {
        val json = BackupManager.exportJson(c)
        // Sources, EPG sources and the favourite are removed, and the buffer is changed from 60 to
        // 15 s, so each restored value can only come from the JSON.
        SourcesStore.all(c).forEach { SourcesStore.remove(c, it.id) }
        EpgSourcesStore.all(c).forEach { EpgSourcesStore.remove(c, it.id) }
        FavoritesStore.remove(c, movie.type, movie.id)
        PlaybackSettings.setBufferSeconds(c, 15)
        ParentalStore.clearPin(c)

        // Main is the source listed in the report, matching the Xtream password coming back empty
        // below.
        assertEquals(ImportReport(2, listOf("Main"), 1, 1, 1), BackupManager.importJson(c, json))
        val x = SourcesStore.active(c) as PlayerSource.Xtream
        // The empty password shows the export does not carry the Xtream password.
        assertEquals(listOf("http://panel.example:8080", "joe", ""), listOf(x.server, x.username, x.password))
        val m = SourcesStore.all(c).filterIsInstance<PlayerSource.M3u>().single()
        assertEquals(listOf("http://l/epg.xml"), m.epgUrls)
        assertTrue(m.mainlyAudio)
        // Group membership and hidden categories must re-attach to the recreated sources, whose
        // ids come from the import.
        assertEquals(listOf(listOf("http://s/1.ts")), GroupsStore.userGroups(c, x.id).map { it.channelKeys })
        assertEquals(setOf("News"), GroupsStore.hiddenCategories(c, m.id))
        assertEquals(60, EpgSourcesStore.all(c).single().offsetMinutes)
        assertTrue(FavoritesStore.isFavorite(c, movie.type, movie.id))
        assertEquals(60, PlaybackSettings.bufferSeconds(c))
        assertEquals(setOf(ParentalStore.SECTION_MOVIES), ParentalStore.blockedSections(c))
    }

    @Test fun reimportUpdatesInPlaceAndKeepsPassword() {
        val report = BackupManager.importJson(c, BackupManager.exportJson(c))
        // Importing over existing data keeps two sources, lists no names and returns the second
        // count as 1.
        assertEquals(ImportReport(2, emptyList(), 0, 1, 0), report)
        assertEquals(2, SourcesStore.all(c).size)
        // Updating in place keeps the password that was already stored.
        assertEquals("pw", SourcesStore.all(c).filterIsInstance<PlayerSource.Xtream>().single().password)
        assertTrue(FavoritesStore.isFavorite(c, movie.type, movie.id))
    }

    @Test fun rejectsNonJsonAndOtherFormats() {
        for (text in listOf("not json", """{"format":2}""")) {
            // Both text that is not JSON and a JSON object whose format is 2 must throw
            // XtreamLoadException.
            assertThrows(XtreamLoadException::class.java) { BackupManager.importJson(c, text) }
        }
    }
}
