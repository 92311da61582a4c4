package com.pelnotra.app.player

import android.content.Context
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.PlaybackHost
import com.pelnotra.app.data.entity.Song
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicPlayerControllerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var host: PlaybackHost
    private val player = MusicPlayerController(context)

    @Before fun connect() {
        host = PlaybackHost.start()
        host.connect { player.initialize() }
    }

    @After fun release() {
        player.release()
        host.stop()
    }

    private fun song(id: Long, seconds: Double) =
        Song(id = id, title = "Song $id", artist = "A", album = "B", path = PlaybackHost.writeWav(tmp.newFile("$id.wav"), seconds).path)

    @Test fun playsALocalQueueAndSkipsSeeksPausesAndResumes() {
        val queue = listOf(song(1, 4.0), song(2, 1.5), song(3, 1.5))
        player.playSong(queue[0], queue)
        host.runUntil { player.isPlaying.value }
        host.runUntil { player.updatePosition(); player.currentPosition.value > 200 }
        assertEquals(AudioInfo(128_000, 8000, 1, "audio/raw", null), player.audioInfo.value)

        // past 3 s, "previous" restarts the song
        player.seekTo(3500)
        host.runUntil { host.player.currentPosition >= 3500 }
        player.skipToPrevious()
        host.runUntil { host.player.currentPosition < 1000 }
        assertEquals(0, player.currentIndex.value)

        // the next song follows at the end
        player.seekTo(3500)
        host.runUntil { player.currentIndex.value == 1 }
        assertEquals(queue[1], player.currentSong.value)

        player.pause()
        host.runUntil { !player.isPlaying.value && !host.player.isPlaying }
        host.idle(200)
        val pausedAt = host.player.currentPosition
        host.idle(300)
        assertEquals(pausedAt, host.player.currentPosition)
        player.play()
        host.runUntil { player.isPlaying.value && host.player.currentPosition > pausedAt }

        player.skipToNext()
        host.runUntil { player.currentIndex.value == 2 }
        assertEquals(queue[2], player.currentSong.value)
        player.skipToPrevious()
        host.runUntil { player.currentIndex.value == 1 }
        assertEquals(queue[1], player.currentSong.value)
    }

    @Test fun sleepTimerStopsPlayback() {
        val s = song(1, 5.0)
        player.playSong(s)
        host.runUntil { player.isPlaying.value }
        player.setSleepTimer(2000)
        host.idle(1000)
        assertTrue(player.isPlaying.value)
        assertEquals(1000L, player.sleepTimerRemaining.value)
        host.idle(1000)
        host.runUntil { !player.isPlaying.value }
        assertEquals(Player.STATE_IDLE, host.player.playbackState)
        assertFalse(player.sleepTimerEnabled.value)
    }

    @Test fun shuffleRepeatSpeedAndPitchActOnTheSessionPlayer() {
        val queue = listOf(song(1, 1.0), song(2, 1.0))
        player.playSong(queue[0], queue)
        host.runUntil { player.isPlaying.value }

        player.toggleShuffle()
        player.setPlaybackSpeed(1.5f)
        player.setPlaybackPitch(0.8f)
        host.runUntil { host.player.shuffleModeEnabled && host.player.playbackParameters.pitch == 0.8f }
        assertEquals(1.5f, host.player.playbackParameters.speed)
        assertEquals(1.5f, player.playbackSpeed.value)

        // OFF -> ALL -> ONE: with ONE the song starts again at its end
        player.toggleRepeat()
        player.toggleRepeat()
        host.runUntil { host.player.repeatMode == Player.REPEAT_MODE_ONE }
        host.idle(1500)
        assertEquals(0, player.currentIndex.value)
        assertTrue(player.isPlaying.value)
        player.toggleRepeat()
        host.runUntil { host.player.repeatMode == Player.REPEAT_MODE_OFF }
    }
}
