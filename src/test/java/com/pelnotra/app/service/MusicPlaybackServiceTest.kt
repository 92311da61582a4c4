package com.pelnotra.app.service

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.PlaybackHost
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.player.MusicPlayerController
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicPlaybackServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A WebDAV server (rclone) that serves [dir] only to Basic auth with [user] and [pass]. */
    private fun webDav(dir: File, user: String, pass: String, port: Int): Process {
        val server = ProcessBuilder("rclone", "serve", "webdav", dir.path, "--addr", "127.0.0.1:$port", "--user", user, "--pass", pass)
            .redirectErrorStream(true).redirectOutput(File(tmp.root, "rclone.log")).start()
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(server.isAlive && System.currentTimeMillis() < deadline) { File(tmp.root, "rclone.log").readText() }
            Thread.sleep(100)
        }
        return server
    }

    @Test fun webDavQueuePlaysWithCredentialsAndFollowsItsTracks() {
        val dir = tmp.newFolder("dav")
        listOf("one.wav", "two.wav").forEach { PlaybackHost.writeWav(File(dir, it), 1.0) }
        val port = ServerSocket(0).use { it.localPort }
        // a space and URL delimiters in the credentials must reach the server unchanged
        val server = webDav(dir, "dj one", "p@ss:w/rd", port)
        val host = PlaybackHost.start()
        val player = MusicPlayerController(context)
        try {
            host.connect { player.initialize() }
            val songs = listOf("one.wav", "two.wav").map {
                WebDavSong(id = it, title = it, artist = "", album = "", duration = 1000, fileUrl = "http://127.0.0.1:$port/$it",
                    fileName = it, fileSize = 0, mimeType = "audio/wav", configId = 1)
            }
            player.playWebDavSong(songs[0], songs, "dj one", "p@ss:w/rd")
            host.runUntil { player.isPlaying.value }
            host.runUntil { player.currentIndex.value == 1 }
            assertEquals(songs[1], player.currentWebDavSong.value)

            val local = PlaybackHost.writeWav(tmp.newFile("online.wav"), 1.0)
            val online = OnlineSong(id = "7", name = "Online", artist = "", platform = "netease", streamUrl = Uri.fromFile(local).toString())
            player.playOnlineSong(online)
            assertNull(player.currentWebDavSong.value)
            assertTrue(player.webDavPlaylist.value.isEmpty())
            host.runUntil { player.isPlaying.value && host.player.currentMediaItem?.mediaMetadata?.title == "Online" }
            assertEquals(online, player.currentOnlineSong.value)
        } finally {
            player.release()
            host.stop()
            server.destroy()
        }
    }
}
