/*
 * Tests MusicRepository and PlaylistRepository against an in-memory Room database. JUnit makes a
 * new instance for each test, so each test gets an empty database, and the After method closes it.
 * Tests that need songs scan a temporary folder built by scanFolder, which holds placeholder audio
 * files and an .lrc file. Playlist tests cover creation, adding, removal, deletion, and export to
 * and import from the desktop format.
 */
package com.pelnotra.app.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.data.database.MusicDatabase
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.LyricOffset
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.PlaylistRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * allowMainThreadQueries lets runBlocking call the DAOs directly on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, MusicDatabase::class.java).allowMainThreadQueries().build()
    private val music = MusicRepository(context, db.songDao())
    private val playlists = PlaylistRepository(db.playlistDao())

    @After fun close() = db.close()

    /**
     * Two audio files go in a Rock subfolder and one at the top, beside a .txt file and an .lrc
     * named after c song. The files hold 16 placeholder bytes, and the scan still counts them, so
     * it goes by file name, not content.
     */
    private fun scanFolder(): File {
        val dir = tmp.newFolder("music")
        File(dir, "Rock").mkdirs()
        listOf("Rock/b song.mp3", "Rock/a song.flac", "c song.wav", "notes.txt").forEach { File(dir, it).writeBytes(ByteArray(16)) }
        // Holds a tag line, a line at 2.5 s, one text under two stamps (1 s, and 3 s written with
        // three fraction digits), and a stamp with no text.
        File(dir, "c song.lrc").writeText("[ti:x]\n[00:02.50]second\n[00:01.00][00:03.000]first and third\n[00:04.00]\n")
        return dir
    }

    /**
     * Two setOffset calls on one key leave a single row holding the later value, -500.
     * deleteOffset then makes getOffset return null again.
     */
    @Test fun handKeptLyricOffsetDaoUpserts() = runBlocking {
        val dao = db.lyricOffsetDao()
        assertEquals("LyricOffsetDao_Impl", dao.javaClass.simpleName)
        assertNull(dao.getOffset("local_1"))
        dao.setOffset(LyricOffset("local_1", 250))
        dao.setOffset(LyricOffset("local_1", -500))
        assertEquals(-500L, dao.getOffset("local_1")!!.offsetMs)
        dao.deleteOffset("local_1")
        assertNull(dao.getOffset("local_1"))
    }

    @Test fun scanFillsSongsAlbumsArtistsAndSearch() = runBlocking {
        val dir = scanFolder()
        // The missing folder does not stop the scan. The count of 3 leaves out notes.txt and the
        // .lrc file.
        assertEquals(3, music.scanMusic(setOf(dir.absolutePath, "/no/such/folder")))
        val songs = music.allSongs.first()
        assertEquals(listOf("a song", "b song", "c song"), songs.map { it.title })
        // Albums take the names of the folders holding the songs: music for c song, and Rock for
        // the other two.
        assertEquals(listOf("music", "Rock"), music.getAlbumsFromSongs(songs).map { it.name })
        assertEquals(1, music.getArtistsFromSongs(songs).size)
        // A fragment of a title is enough for search to match it.
        assertEquals(listOf("b song"), music.search("b so").first().map { it.title })
        // a second scan keeps one row a file, and drops the songs whose file is gone
        File(dir, "Rock/b song.mp3").delete()
        // After one file is deleted, the rescan returns 2, and the list below shows no duplicate
        // rows.
        assertEquals(2, music.scanMusic(setOf(dir.absolutePath)))
        assertEquals(listOf("a song", "c song"), music.allSongs.first().map { it.title })
    }

    @Test fun lrcBesideTheFileIsParsedInTimeOrder() = runBlocking {
        val dir = scanFolder()
        music.scanMusic(setOf(dir.absolutePath))
        val songs = music.allSongs.first()
        // The lines come out in time order: 1000, 2500, 3000 ms. The repeated text appears once
        // per stamp, and the tag and the empty 4 s line are dropped.
        assertEquals(
            listOf(LyricLine(1000, "first and third"), LyricLine(2500, "second"), LyricLine(3000, "first and third")),
            music.getLyrics(songs.first { it.title == "c song" })
        )
        // A song with no .lrc beside it gets an empty list, not null or an error.
        assertEquals(emptyList<LyricLine>(), music.getLyrics(songs.first { it.title == "a song" }))
    }

    /**
     * Adding the same local song, or the same online id and platform, twice keeps one entry.
     * Insertion order is kept, so songs[2] comes before songs[0].
     */
    @Test fun playlistRules() = runBlocking {
        val dir = scanFolder()
        music.scanMusic(setOf(dir.absolutePath))
        val songs = music.allSongs.first()
        val local = playlists.createPlaylist("Mine", PlaylistType.LOCAL)
        val online = playlists.createPlaylist("Web", PlaylistType.ONLINE, "from the net")
        playlists.addSongToPlaylist(local, songs[2])
        playlists.addSongToPlaylist(local, songs[0])
        playlists.addSongToPlaylist(local, songs[0])
        assertEquals(listOf(songs[2], songs[0]), playlists.getSongsInPlaylist(local).first())
        playlists.addOnlineSongToPlaylist(online, OnlineSong("7", "Seven", "S", platform = "kuwo"))
        playlists.addOnlineSongToPlaylist(online, OnlineSong("3", "Three", "T", platform = "qq"))
        playlists.addOnlineSongToPlaylist(online, OnlineSong("3", "Three", "T", platform = "qq"))
        assertEquals(listOf("7", "3"), playlists.getOnlineSongsInPlaylist(online).first().map { it.onlineSongId })
        assertEquals(2, playlists.getOnlineSongCount(online))
        // getLocalPlaylists leaves out the ONLINE playlist.
        assertEquals(listOf("Mine"), playlists.getLocalPlaylists().first().map { it.name })

        playlists.removeSongFromPlaylist(local, songs[2].id)
        // An online song is removed by its id together with its platform.
        playlists.removeOnlineSongFromPlaylist(online, "7", "kuwo")
        assertEquals(1, playlists.getLocalSongCount(local))
        assertEquals(listOf("3"), playlists.getOnlineSongsInPlaylist(online).first().map { it.onlineSongId })

        // Deleting a playlist also drops its song links: the count for its old id falls to 0, and
        // the other playlist remains.
        playlists.deletePlaylist(playlists.getPlaylistById(local)!!)
        assertEquals(0, playlists.getLocalSongCount(local))
        assertEquals(listOf("Web"), playlists.allPlaylists.first().map { it.name })
    }

    /**
     * Only ONLINE playlists are exported, each with an id made of android_playlist_ and its own
     * row id. Importing into another database recreates the description and each song's id and
     * platform.
     */
    @Test fun desktopFormatExportAndImport() = runBlocking {
        val online = playlists.createPlaylist("Web", PlaylistType.ONLINE, "from the net")
        playlists.createPlaylist("Mine", PlaylistType.LOCAL)
        playlists.addOnlineSongToPlaylist(online, OnlineSong("7", "Seven", "S", "Album", platform = "kuwo"))
        val exported = playlists.exportToDesktopFormat()
        assertEquals(listOf("Web"), exported.playlists.map { it.name })
        assertEquals("android_playlist_$online", exported.playlists[0].id)
        assertEquals(listOf("Seven"), exported.playlists[0].songs.map { it.name })

        // A separate in-memory database, so the import cannot see the first one's rows.
        val other = PlaylistRepository(Room.inMemoryDatabaseBuilder(context, MusicDatabase::class.java).allowMainThreadQueries().build().playlistDao())
        // The import returns the number of playlists it created.
        assertEquals(1, other.importFromDesktopFormat(exported))
        val imported = other.allPlaylists.first().single()
        assertEquals("from the net", imported.description)
        assertEquals(listOf("7" to "kuwo"), other.getOnlineSongsInPlaylist(imported.id).first().map { it.onlineSongId to it.platform })
    }
}
