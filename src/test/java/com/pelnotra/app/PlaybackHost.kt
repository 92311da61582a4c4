package com.pelnotra.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.service.MusicPlaybackService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Test helper: what the Android host must do so that the app's playback really runs under
 * Robolectric. [start] registers a pass-through decoder for raw PCM (so ExoPlayer's audio
 * renderer plays WAV files), creates MusicPlaybackService with Robolectric's service controller
 * and hands its binder to bindService, so a MediaController (MusicPlayerController.initialize())
 * connects to it; it also creates the manifest's start-up provider, as the host does at process start. Time is Robolectric's paused clock: [runUntil] and [idle] advance it in small
 * steps while the player's own threads work, and [PacedAudioTrack] (registered for all tests in
 * robolectric.properties) plays the written audio at the pace of that clock.
 *
 *     val host = PlaybackHost.start()                 // in @Before, before anything binds the service
 *     val mpc = MusicPlayerController(context); host.connect { mpc.initialize() }
 *         // or host.connect { viewModel = MusicViewModel(app) }, whose init calls initialize()
 *     mpc.playSong(song, queue); host.runUntil { mpc.isPlaying.value }
 *     host.stop()                                     // in @After
 */
class PlaybackHost private constructor(private val serviceController: ServiceController<MusicPlaybackService>) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val service: MusicPlaybackService get() = serviceController.get()
    val session: MediaSession get() = service.sessions.first()
    /** The session's ExoPlayer, which the controller commands. */
    val player: Player get() = session.player

    /** Runs [initialize], which builds a MediaController, and waits until it is connected to the session. */
    fun connect(initialize: () -> Unit) {
        initialize()
        runUntil { service.sessions.any { s -> s.connectedControllers.any { !s.isMediaNotificationController(it) } } }
        idle(50)
    }

    /** Advances the clock by [ms], in 10 ms steps. */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            step()
            left -= STEP_MS
        }
    }

    /** Advances the clock until [condition] holds; fails on a player error or after [timeoutMs]. */
    fun runUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            service.sessions.firstOrNull()?.player?.playerError?.let { throw AssertionError("player error", it) }
            check(waited < timeoutMs) { "condition not met within $timeoutMs ms" }
            step()
            waited += STEP_MS
        }
    }

    private fun step() {
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(STEP_MS))
    }

    fun stop() {
        serviceController.destroy()
        // ProcessLifecycleOwner tells of a closed activity's pause and stop 700 ms later, as time passes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    companion object {
        private const val STEP_MS = 10L
        private const val RAW_DECODER = "pcm.passthrough.decoder"

        fun start(): PlaybackHost {
            // Each test has a new Application, but the default view-model factory remembers the
            // first: it is forgotten here, before the test's activity or view model starts.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // The host creates the manifest's start-up provider at process start (ProcessLifecycleOwner's
            // initializer); Robolectric does not, and keeps AppInitializer's instance, with what it
            // initialized, from an earlier test's Application: that is forgotten first.
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelnotra.app.androidx-startup")
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW) }
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(RAW_DECODER).setIsEncoder(false)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).build())
                    .build()
            )
            ShadowMediaCodec.addDecoder(RAW_DECODER, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
            val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
            val controller = Robolectric.buildService(MusicPlaybackService::class.java, intent).create()
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app as android.app.Application).setComponentNameAndServiceForBindService(
                ComponentName(app, MusicPlaybackService::class.java), controller.get().onBind(intent)
            )
            return PlaybackHost(controller)
        }

        /** Writes a mono 16-bit WAV file holding a sine tone of [seconds]. */
        fun writeWav(file: File, seconds: Double, hz: Double = 440.0, rate: Int = 8000): File {
            val frames = (seconds * rate).toInt()
            val data = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(frames * 2)
            for (i in 0 until frames) data.putShort((Math.sin(2 * Math.PI * hz * i / rate) * 8000).toInt().toShort())
            file.writeBytes(data.array())
            return file
        }
    }
}

/**
 * An AudioTrack that plays in step with Robolectric's clock: its playback head moves with
 * SystemClock while the track is playing, up to the frames written, and it takes no more than a
 * quarter second ahead of the head, as a device's buffer would. (Robolectric's own shadow counts
 * every written frame as played at once, so a track would end as soon as it is decoded.)
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var writtenFrames = 0L
    private var playedFrames = 0L
    private var lastMs = -1L

    @Synchronized private fun head(): Long {
        val now = SystemClock.elapsedRealtime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastMs >= 0) {
            playedFrames = minOf(writtenFrames, playedFrames + (now - lastMs) * track.sampleRate / 1000)
        }
        lastMs = now
        return playedFrames
    }

    @Synchronized private fun accept(sizeInBytes: Int): Int {
        val frameSize = track.format.frameSizeInBytes
        val room = track.sampleRate / 4 - (writtenFrames - head())
        val frames = minOf(sizeInBytes / frameSize.toLong(), maxOf(room, 0L))
        writtenFrames += frames
        return (frames * frameSize).toInt()
    }

    @Implementation override fun native_write_native_bytes(data: java.nio.ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) = accept(size)
    @Implementation override fun native_write_native_bytes(data: Any, position: Int, size: Int, format: Int, blocking: Boolean) = accept(size)
    @Implementation override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) = accept(size)
    @Implementation override fun getPlaybackHeadPosition() = head().toInt()

    @Implementation @Synchronized override fun flush() {
        writtenFrames = 0
        playedFrames = 0
    }
}
