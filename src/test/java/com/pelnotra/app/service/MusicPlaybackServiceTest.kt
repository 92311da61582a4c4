/*
 * Drives MusicPlaybackService through MusicPlayerController and PlaybackHost. The first test plays
 * a queue of two WAV files from an rclone WebDAV server that requires credentials. It then
 * switches to an online song to check that the WebDAV state is cleared. The second test checks
 * that the service publishes its audio session id to a listener and stops itself on task removal
 * only while paused. Each test releases the player, stops the host and undoes what it registered
 * in a finally block, so a failed assertion leaves nothing running.
 */
package com.pelnotra.app.service

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.PlaybackHost
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.data.remote.RcloneWebDav
import com.pelnotra.app.player.MusicPlayerController
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicPlaybackServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun webDavQueuePlaysWithCredentialsAndFollowsItsTracks() {
        val dir = tmp.newFolder("dav")
        listOf("one.wav", "two.wav").forEach { PlaybackHost.writeWav(File(dir, it), 1.0) }
        // a space and URL delimiters in the credentials must reach the server unchanged
        val server = RcloneWebDav(dir, "dj one", "p@ss:w/rd")
        val host = PlaybackHost.start()
        val player = MusicPlayerController(context)
        try {
            host.connect { player.initialize() }
            val songs = listOf("one.wav", "two.wav").map {
                WebDavSong(id = it, title = it, artist = "", album = "", duration = 1000, fileUrl = "${server.url}/$it",
                    fileName = it, fileSize = 0, mimeType = "audio/wav", configId = 1)
            }
            // The credentials go separately from the URLs, and playback starting shows that the
            // server accepted them.
            player.playWebDavSong(songs[0], songs, "dj one", "p@ss:w/rd")
            host.runUntil { player.isPlaying.value }
            // No skip is issued: the 1 s first track runs out, the queue advances, and
            // currentWebDavSong follows.
            host.runUntil { player.currentIndex.value == 1 }
            assertEquals(songs[1], player.currentWebDavSong.value)

            val local = PlaybackHost.writeWav(tmp.newFile("online.wav"), 1.0)
            // The online stream is a local file URI, so no network is needed.
            val online = OnlineSong(id = "7", name = "Online", artist = "", platform = "netease", streamUrl = Uri.fromFile(local).toString())
            player.playOnlineSong(online)
            // Starting an online song clears the WebDAV song and playlist at once, before the
            // player reports the new item.
            assertNull(player.currentWebDavSong.value)
            assertTrue(player.webDavPlaylist.value.isEmpty())
            host.runUntil { player.isPlaying.value && host.player.currentMediaItem?.mediaMetadata?.title == "Online" }
            assertEquals(online, player.currentOnlineSong.value)
        } finally {
            player.release()
            host.stop()
            server.stop()
        }
    }

    @Test fun publishesTheAudioSessionAndStopsWhenItsTaskGoesWhileIdle() {
        var published = 0
        // The listener is set before the host starts, so the id is already published once the
        // service is up.
        MusicPlaybackService.setAudioSessionListener { published = it }
        val host = PlaybackHost.start()
        val player = MusicPlayerController(context)
        try {
            assertNotEquals(0, published)
            assertEquals(published, MusicPlaybackService.getAudioSessionId())
            host.connect { player.initialize() }
            player.playOnlineSong(OnlineSong(id = "1", name = "x", artist = "", platform = "netease",
                streamUrl = Uri.fromFile(PlaybackHost.writeWav(tmp.newFile("x.wav"), 2.0)).toString()))
            host.runUntil { player.isPlaying.value }
            // While playing, removing the task must not stop the service.
            host.service.onTaskRemoved(null)
            assertFalse(shadowOf(host.service).isStoppedBySelf)
            player.pause()
            // playWhenReady false on the session player confirms the pause arrived before the task
            // is removed again.
            host.runUntil { !host.player.playWhenReady }
            host.service.onTaskRemoved(null)
            assertTrue(shadowOf(host.service).isStoppedBySelf)
        } finally {
            player.release()
            // The listener is registered on the service class itself, so it is removed here to
            // keep later tests from receiving ids.
            MusicPlaybackService.removeAudioSessionListener()
            host.stop()
        }
    }
}
