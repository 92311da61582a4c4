/*
 * Tests WebDavRepository and WebDavMetadataReader against a real rclone WebDAV server that serves
 * a temporary folder. Each test calls serve() to lay out a small share and start the server. The
 * server is kept in rclone so that @After can stop it even when an assertion fails. Configs are
 * saved to an in-memory Room database, which gives the repository the ids it uses to look them up.
 * The tests cover listing order and sizes, scanning, refused credentials, and reading tags from a
 * WAV file over HTTP.
 */
package com.pelnotra.app.data.remote

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.data.database.MusicDatabase
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.webdav.WebDavMetadataReader
import com.pelnotra.app.data.webdav.WebDavRepository
import com.pelnotra.stubs.Media
import java.io.File
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WebDavRepository, WebDavClient (through the sardine stand-in) and WebDavMetadataReader against rclone. */
@RunWith(RobolectricTestRunner::class)
class WebDavRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, MusicDatabase::class.java).allowMainThreadQueries().build()
    private val repository = WebDavRepository(db.webDavDao())
    private var rclone: RcloneWebDav? = null

    @After fun stop() {
        rclone?.stop()
        db.close()
    }

    /**
     * Gives /Albums one empty folder and two files whose names mix case and contain spaces, then
     * serves the share with fixed credentials.
     */
    private fun serve(): WebDavConfig {
        val root = tmp.newFolder("share")
        File(root, "Albums/Spring").mkdirs()
        File(root, "Albums/b tone.wav").writeBytes(Media.wav(440.0))
        File(root, "Albums/A notes.txt").writeText("liner notes")
        val server = RcloneWebDav(root, "reader", "pa55word").also { rclone = it }
        return WebDavConfig(name = "nas", serverUrl = server.url, username = server.user, password = server.password)
    }

    @Test fun testConnectionAndListFolder() = runBlocking {
        val config = serve()
        assertTrue(repository.testConnection(config).getOrThrow())
        val id = repository.saveConfig(config)
        val items = repository.listFiles(id, "/Albums").getOrThrow()
        // The folder is listed first, then the two files by name.
        assertEquals(listOf("Spring", "A notes.txt", "b tone.wav"), items.map { it.name })
        assertEquals(listOf(true, false, false), items.map { it.isDirectory })
        // The path keeps the literal space and is rooted at the share. The size is the exact byte
        // count of the written WAV.
        assertEquals("/Albums/b tone.wav" to Media.wav(440.0).size.toLong(), items[2].path to items[2].size)
        // A successful listing stamps lastConnected on the saved config.
        assertTrue(repository.getConfig(id)!!.lastConnected > 0)
    }

    @Test fun aFolderScanIsNotAnsweredFromTheMusicFoldersCache() = runBlocking {
        val id = repository.saveConfig(serve().copy(musicPath = "/Albums"))
        // With musicPath set, scanMusic with no folder argument scans /Albums.
        assertTrue(repository.scanMusic(id).isSuccess)
        // Another folder is scanned itself: one that is not on the server fails.
        assertTrue(repository.scanMusic(id, "/Gone").isFailure)
        // Scanning the default folder again still succeeds after the failed scan of /Gone.
        assertTrue(repository.scanMusic(id).isSuccess)
    }

    @Test fun wrongCredentialsAreRefused() = runBlocking {
        val config = serve()
        // Unlike NavidromeRepository, a refused login here is a failed Result rather than false,
        // whether the password or the user is wrong.
        assertTrue(repository.testConnection(config.copy(password = "nope")).isFailure)
        assertTrue(repository.testConnection(config.copy(username = "other")).isFailure)
    }

    @Test fun readsTagsOfARemoteFile() = runBlocking {
        val config = serve()
        val file = File(tmp.root, "share/Albums/b tone.wav")
        // The tags are written into the WAV on disk before reading. rclone serves the folder as it
        // is, so the reader sees the tagged file.
        AudioFileIO.read(file).apply {
            tagOrCreateAndSetDefault.apply {
                setField(FieldKey.TITLE, "B Tone")
                setField(FieldKey.ARTIST, "Sine Quartet")
                setField(FieldKey.LYRICS, "[00:01.00]la")
            }
            commit()
        }
        // This URL is percent-encoded, unlike the listing paths, and the reader gets a cache
        // folder of its own.
        val metadata = WebDavMetadataReader.readMetadata("${config.serverUrl}/Albums/b%20tone.wav", config.username, config.password, tmp.newFolder("cache")).getOrThrow()
        // Album was never set, so it reads back as null, while the lyrics text comes back exactly
        // as written.
        assertEquals(listOf("B Tone", "Sine Quartet", null, "[00:01.00]la"), listOf(metadata.title, metadata.artist, metadata.album, metadata.lyrics))
        assertEquals(2000L, metadata.duration)
        // A wrong password makes readMetadata fail rather than return empty metadata.
        assertTrue(WebDavMetadataReader.readMetadata("${config.serverUrl}/Albums/b%20tone.wav", config.username, "x", tmp.root).isFailure)

        // saveCoverToCache writes the bytes under the given folder and returns the file's path,
        // which is read back unchanged below.
        val cover = WebDavMetadataReader.saveCoverToCache(byteArrayOf(1, 2, 3), tmp.root, "song1")!!
        assertEquals(listOf<Byte>(1, 2, 3), File(cover).readBytes().toList())
    }
}
