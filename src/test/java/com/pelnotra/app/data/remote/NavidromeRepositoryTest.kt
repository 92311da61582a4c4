/*
 * Drives NavidromeRepository end to end against a local SubsonicServer, with configs kept in an
 * in-memory Room database. Each test instance builds a fresh server, database and repository as
 * fields, and the @After method stops the server and closes the database. The first test walks the
 * browse path: connection check, artists, albums, songs, random picks, search and playlists. It
 * then fetches a stream URL with a plain HTTP client. The second test checks how a wrong password
 * is reported.
 */
package com.pelnotra.app.data.remote

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.data.database.MusicDatabase
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.navidrome.NavidromeClient
import com.pelnotra.app.data.navidrome.NavidromeRepository
import com.pelnotra.stubs.SubsonicServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NavidromeRepository and NavidromeClient against the Subsonic stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class NavidromeRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * allowMainThreadQueries lets the runBlocking test bodies reach the DAO from the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, MusicDatabase::class.java).allowMainThreadQueries().build()
    private val repository = NavidromeRepository(db.navidromeDao())
    private val server = SubsonicServer(user = "demo", password = "s3cret").apply { start() }
    /**
     * The serverUrl ends in a slash, and the credentials match the server's so testConnection
     * succeeds. The id 4 is the value later expected as configId on the returned songs.
     */
    private val config = NavidromeConfig(id = 4, name = "home", serverUrl = server.url + "/", username = "demo", password = "s3cret")

    @After fun stop() {
        server.stop()
        db.close()
    }

    @Test fun browseArtistsAlbumsSongsAndPlaylists() = runBlocking {
        assertTrue(repository.testConnection(config).getOrThrow())
        val artists = repository.getArtists(config).getOrThrow()
        assertEquals(3, artists.size)
        val albums = repository.getArtist(config, artists.first { it.name == "小方波" }.id).getOrThrow()!!.album!!
        assertEquals(listOf("四季", "夜曲"), albums.map { it.name })
        assertEquals("Frequencies", repository.getAlbumList(config).getOrThrow().first().name)

        val songs = repository.getAlbumSongs(config, albums.first().id).getOrThrow()
        assertEquals(listOf("春", "夏", "秋"), songs.map { it.title })
        // Each song carries the id of the config it came from, and here the album id also serves
        // as its cover art id.
        assertEquals(4L to albums.first().id, songs.first().configId to songs.first().coverArtId)
        assertEquals(5, repository.getRandomSongs(config, 5).getOrThrow().size)
        assertEquals(listOf("Noon Tone"), repository.search(config, "noon").getOrThrow().song!!.map { it.title })

        val playlist = repository.getPlaylists(config).getOrThrow().first()
        // The playlist's songCount must agree with the number of songs actually returned for it.
        assertEquals(playlist.songCount, repository.getPlaylistSongs(config, playlist.id).getOrThrow().size)

        val stream = OkHttpClient().newCall(Request.Builder().url(NavidromeClient(config).getStreamUrl(songs.first().id)).build()).execute()
        // Only the first four bytes are compared, because a WAV body begins with the RIFF marker.
        stream.use { assertEquals("RIFF", String(it.body!!.bytes().copyOf(4))) }
    }

    @Test fun wrongPasswordIsRefused() = runBlocking {
        val wrong = config.copy(password = "guess")
        // A refused login is a successful Result holding false, not a failure. Listing artists
        // with the same config then gives an empty list rather than an error.
        assertFalse(repository.testConnection(wrong).getOrThrow())
        assertEquals(emptyList<Any>(), repository.getArtists(wrong).getOrThrow())
    }
}
