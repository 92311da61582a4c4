/*
 * Wraps a Media3 MediaController connected to MusicPlaybackService and republishes the playback
 * state as StateFlows for observers. initialize() must run first: it builds the controller
 * asynchronously and, once connected, registers a Player.Listener that copies the playing state,
 * current item, duration, shuffle, repeat and audio-track details into the flows. Three parallel
 * queues (local Song, OnlineSong, WebDavSong) are held in private lists mirrored by public flows,
 * and each play method fills one and empties the other two, so the listener can map the
 * controller's media item index back to a song. Commands go through the controller when it is
 * connected; without it, the flows these methods touch are still updated. A coroutine sleep timer
 * counts down on the main dispatcher and stops playback, and release() tears down both the timer
 * scope and the controller connection.
 */
package com.pelnotra.app.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.service.MusicPlaybackService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Main controller for music playback.
 * Manages the connection to the media session and provides playback controls.
 */
class MusicPlayerController(private val context: Context) {

    /**
     * Pending connection result from initialize(), kept so release() can hand it back to Media3
     * whether or not the connection ever completed.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until the future's listener fires and again after release(); every call goes through
     * ?., so commands issued before the connection completes are dropped.
     */
    private var controller: MediaController? = null

    // Current playback state
    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()

    // Online music state
    private val _currentOnlineSong = MutableStateFlow<OnlineSong?>(null)
    val currentOnlineSong: StateFlow<OnlineSong?> = _currentOnlineSong.asStateFlow()

    /**
     * Follows onIsPlayingChanged, except after the sleep timer's stop(), where it is set directly.
     */
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Changes only through updatePosition() and seekTo(), not through the listener.
     */
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()

    /**
     * Read from controller.duration on each item transition and again at STATE_READY.
     */
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    private val _playlist = MutableStateFlow<List<Song>>(emptyList())
    val playlist: StateFlow<List<Song>> = _playlist.asStateFlow()

    // Online playlist
    private val _onlinePlaylist = MutableStateFlow<List<OnlineSong>>(emptyList())
    val onlinePlaylist: StateFlow<List<OnlineSong>> = _onlinePlaylist.asStateFlow()

    // WebDAV playlist
    private val _webDavPlaylist = MutableStateFlow<List<WebDavSong>>(emptyList())
    val webDavPlaylist: StateFlow<List<WebDavSong>> = _webDavPlaylist.asStateFlow()

    private val _currentWebDavSong = MutableStateFlow<WebDavSong?>(null)
    val currentWebDavSong: StateFlow<WebDavSong?> = _currentWebDavSong.asStateFlow()

    /**
     * -1 means no current item; otherwise it is a position in whichever of the three queues is in
     * use.
     */
    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    private val _shuffleMode = MutableStateFlow(false)
    val shuffleMode: StateFlow<Boolean> = _shuffleMode.asStateFlow()

    /**
     * Holds a Player.REPEAT_MODE_* constant; toggleRepeat() cycles it OFF, ALL, ONE and back to
     * OFF.
     */
    private val _repeatMode = MutableStateFlow(Player.REPEAT_MODE_OFF)
    val repeatMode: StateFlow<Int> = _repeatMode.asStateFlow()

    // Sleep timer
    private val _sleepTimerRemaining = MutableStateFlow(0L) // in milliseconds
    val sleepTimerRemaining: StateFlow<Long> = _sleepTimerRemaining.asStateFlow()

    private val _sleepTimerEnabled = MutableStateFlow(false)
    val sleepTimerEnabled: StateFlow<Boolean> = _sleepTimerEnabled.asStateFlow()

    // Playback speed and pitch (1.0 = normal), applied to the session's player
    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _playbackPitch = MutableStateFlow(1f)
    val playbackPitch: StateFlow<Float> = _playbackPitch.asStateFlow()

    /**
     * Only one countdown runs at a time, because setSleepTimer() cancels the previous job before
     * launching.
     */
    private var sleepTimerJob: Job? = null
    /**
     * The main dispatcher keeps the flow updates and controller.stop() on the main thread; the
     * SupervisorJob keeps a failing timer job from cancelling the scope for later timers.
     */
    private val timerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun setSleepTimer(durationMs: Long) {
        cancelSleepTimer()
        // Zero or negative durations leave the timer off, since the cancel above has already reset
        // both timer flows.
        if (durationMs <= 0L) return

        _sleepTimerEnabled.value = true
        _sleepTimerRemaining.value = durationMs

        sleepTimerJob = timerScope.launch {
            var remaining = durationMs
            val step = 1000L
            // Counts down in whole seconds: for 2500 ms, remaining goes to 1500, then 500, then
            // -500, which is clamped to 0, so the stop comes after three 1000 ms ticks.
            while (remaining > 0) {
                delay(step)
                remaining -= step
                _sleepTimerRemaining.value = remaining.coerceAtLeast(0L)
            }
            controller?.stop()
            // The controller reports no isPlaying change for its own stop(), so the flow is set here.
            _isPlaying.value = false
            _sleepTimerEnabled.value = false
            _sleepTimerRemaining.value = 0L
            Log.d("MusicPlayer", "Sleep timer expired — playback stopped")
        }

        // Integer division, so 90000 ms logs as 1 minute.
        Log.d("MusicPlayer", "Sleep timer set for ${durationMs / 1000 / 60} minutes")
    }

    /**
     * Resets both timer flows even when no job is running; setSleepTimer() and release() both rely
     * on this.
     */
    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        _sleepTimerEnabled.value = false
        _sleepTimerRemaining.value = 0L
    }

    /**
     * The current pitch is read so each call sends both values to the player; with no controller,
     * only the flow changes.
     */
    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
        controller?.playbackParameters = PlaybackParameters(speed, _playbackPitch.value)
    }

    /**
     * Mirror of setPlaybackSpeed(): the stored speed is kept while the pitch changes.
     */
    fun setPlaybackPitch(pitch: Float) {
        _playbackPitch.value = pitch
        controller?.playbackParameters = PlaybackParameters(_playbackSpeed.value, pitch)
    }

    // Audio info (codec, sample rate, channels, bitrate)
    private val _audioInfo = MutableStateFlow<AudioInfo?>(null)
    /**
     * Filled by updateAudioInfo() from the Format of the selected audio track.
     */
    val audioInfo: StateFlow<AudioInfo?> = _audioInfo.asStateFlow()

    // Internal song list reference for queue management
    private var songList: List<Song> = emptyList()
    /**
     * These lists mirror the queue flows and are what onMediaItemTransition and the index-based
     * methods read from.
     */
    private var onlineSongList: List<OnlineSong> = emptyList()
    private var webDavSongList: List<WebDavSong> = emptyList()

    /**
     * Initialize the media controller connection.
     */
    fun initialize() {
        // The token targets MusicPlaybackService, so the controller drives that service's session
        // player.
        val sessionToken = SessionToken(
            context,
            ComponentName(context, MusicPlaybackService::class.java)
        )

        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()

        // With directExecutor, the callback runs on whichever thread completes the future; the
        // controller is assigned before the listener is added, because setupPlayerListener() reads
        // it.
        controllerFuture?.addListener(
            {
                controller = controllerFuture?.get()
                setupPlayerListener()
            },
            MoreExecutors.directExecutor()
        )
    }

    private fun setupPlayerListener() {
        controller?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The index is read from the controller rather than from mediaItem. Local songs
                // are checked first. Only one of songList, onlineSongList and webDavSongList is
                // filled at a time, because each play method empties the other lists.
                val index = controller?.currentMediaItemIndex ?: -1
                _currentIndex.value = index
                if (index >= 0 && index < songList.size) {
                    _currentSong.value = songList[index]
                    _currentOnlineSong.value = null
                } else if (index >= 0 && index < onlineSongList.size) {
                    _currentOnlineSong.value = onlineSongList[index]
                    _currentSong.value = null
                } else if (index >= 0 && index < webDavSongList.size) {
                    // Only the WebDAV flow is set in this branch; the local and online
                    // current-song flows are left as they are.
                    _currentWebDavSong.value = webDavSongList[index]
                }
                // controller.duration is C.TIME_UNSET until the new item's length is known, so it
                // is read again when the state reaches STATE_READY.
                _duration.value = controller?.duration ?: 0L
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    _duration.value = controller?.duration ?: 0L
                }
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                _shuffleMode.value = shuffleModeEnabled
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                _repeatMode.value = repeatMode
            }

            override fun onTracksChanged(tracks: Tracks) {
                updateAudioInfo(tracks)
            }
        })
    }

    /**
     * Takes the first selected track of the first audio group that has one, then returns; if no
     * audio track is selected, the previous AudioInfo stays in the flow.
     */
    private fun updateAudioInfo(tracks: Tracks) {
        // Find the first selected audio track
        for (trackGroup in tracks.groups) {
            if (trackGroup.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until trackGroup.length) {
                    if (trackGroup.isTrackSelected(i)) {
                        val format = trackGroup.getTrackFormat(i)
                        _audioInfo.value = AudioInfo(
                            bitrate = format.bitrate,
                            sampleRate = format.sampleRate,
                            channels = format.channelCount,
                            codec = format.sampleMimeType ?: format.containerMimeType,
                            codecName = format.codecs
                        )
                        Log.d("MusicPlayer", "Audio info: ${_audioInfo.value}")
                        return
                    }
                }
            }
        }
    }

    /**
     * Update the current playback position from the controller.
     */
    fun updatePosition() {
        // Callers poll this, because Player.Listener gives no continuous position updates; without
        // a controller, the position reads as 0.
        _currentPosition.value = controller?.currentPosition ?: 0L
    }

    /**
     * Play a specific song, optionally within a playlist.
     */
    fun playSong(song: Song, playlist: List<Song> = listOf(song)) {
        // Reset online song state and clean up online/WebDAV songs
        _currentOnlineSong.value = null
        onlineSongList = emptyList()
        _onlinePlaylist.value = emptyList()
        _currentWebDavSong.value = null
        webDavSongList = emptyList()
        _webDavPlaylist.value = emptyList()

        songList = playlist
        _playlist.value = playlist

        // One MediaItem per Song, in the same order, so the controller's item indices match
        // songList indices.
        val mediaItems = playlist.map { s ->
            MediaItem.Builder()
                .setUri(s.contentUri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(s.title)
                        .setArtist(s.artist)
                        .setAlbumTitle(s.album)
                        .setArtworkUri(s.albumArtUri)
                        .build()
                )
                .build()
        }

        controller?.apply {
            setMediaItems(mediaItems)
            // indexOf uses equals; if the song is absent, no seek happens, setMediaItems leaves
            // the player at the first item, and the current index below becomes -1.
            val index = playlist.indexOf(song)
            if (index >= 0) {
                seekTo(index, 0L)
            }
            prepare()
            play()
        }

        // Set directly, so observers see the song before the transition callback arrives, or even
        // with no controller at all.
        _currentSong.value = song
        _currentIndex.value = playlist.indexOf(song)
    }

    /**
     * Resume playback.
     */
    fun play() {
        controller?.play()
    }

    fun pause() {
        controller?.pause()
    }

    fun playPause() {
        // Decides from the cached flow, which tracks onIsPlayingChanged.
        if (_isPlaying.value) pause() else play()
    }

    /**
     * Seek to a specific position.
     */
    fun seekTo(position: Long) {
        controller?.seekTo(position)
        // Set immediately, so the position shown does not lag until the next updatePosition()
        // call.
        _currentPosition.value = position
    }

    /**
     * Skip to next track.
     */
    fun skipToNext() {
        controller?.seekToNextMediaItem()
    }

    /**
     * Skip to previous track.
     */
    fun skipToPrevious() {
        // If more than 3 seconds into track, restart from beginning
        val pos = controller?.currentPosition ?: 0L
        // Past 3000 ms (for example, at 4 s), previous restarts the current track; at 2 s it moves
        // to the previous item.
        if (pos > 3000L) {
            controller?.seekTo(0L)
        } else {
            controller?.seekToPreviousMediaItem()
        }
    }

    /**
     * Toggle shuffle mode.
     */
    fun toggleShuffle() {
        val newMode = !_shuffleMode.value
        controller?.shuffleModeEnabled = newMode
        // Set locally as well as through the listener, so the flow changes even without a
        // controller.
        _shuffleMode.value = newMode
    }

    /**
     * Toggle repeat mode.
     */
    fun toggleRepeat() {
        // Any mode other than OFF or ALL, including REPEAT_MODE_ONE, wraps back to OFF.
        val newMode = when (_repeatMode.value) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        controller?.repeatMode = newMode
        _repeatMode.value = newMode
    }

    /**
     * Play a specific song from the queue.
     */
    fun playAtIndex(index: Int) {
        // Checks only the local queue; the online and WebDAV queues have their own index methods.
        if (index in songList.indices) {
            controller?.seekTo(index, 0L)
            controller?.play()
            _currentSong.value = songList[index]
            _currentIndex.value = index
        }
    }

    /**
     * Clear the entire queue.
     */
    fun clearQueue() {
        // All three queues and all current-song flows are emptied together, so a later transition
        // cannot map an index onto an old entry.
        controller?.clearMediaItems()
        songList = emptyList()
        _playlist.value = emptyList()
        onlineSongList = emptyList()
        _onlinePlaylist.value = emptyList()
        webDavSongList = emptyList()
        _webDavPlaylist.value = emptyList()
        _currentSong.value = null
        _currentOnlineSong.value = null
        _currentWebDavSong.value = null
        _currentIndex.value = -1
    }

    /**
     * Remove a song from the queue by index.
     */
    fun removeFromQueue(index: Int) {
        // Example with five songs: if current is 3 and index 1 is removed, current becomes 2; if
        // current is the last item (4) and is removed, the index moves to 3 with that song; if
        // current is 2 and is removed, the index stays 2 and the song becomes the one that
        // followed.
        if (index in songList.indices) {
            val wasCurrentIndex = _currentIndex.value
            val newList = songList.toMutableList()
            newList.removeAt(index)
            songList = newList
            _playlist.value = newList

            // Removed at the same index, so the controller's item order stays aligned with
            // songList.
            controller?.removeMediaItem(index)

            if (newList.isEmpty()) {
                _currentSong.value = null
                _currentIndex.value = -1
            } else if (index < wasCurrentIndex) {
                _currentIndex.value = wasCurrentIndex - 1
            } else if (index == wasCurrentIndex && index >= newList.size) {
                _currentIndex.value = newList.size - 1
                _currentSong.value = newList.lastOrNull()
            } else if (index == wasCurrentIndex) {
                _currentSong.value = newList.getOrNull(index)
            }

            Log.d("MusicPlayer", "Removed song at index $index, new size: ${newList.size}")
        }
    }

    /**
     * Remove an online song from the queue by index.
     */
    fun removeFromOnlineQueue(index: Int) {
        // Same index-adjustment rules as removeFromQueue(), applied to the online queue.
        if (index in onlineSongList.indices) {
            val wasCurrentIndex = _currentIndex.value
            val newList = onlineSongList.toMutableList()
            newList.removeAt(index)
            onlineSongList = newList
            _onlinePlaylist.value = newList

            controller?.removeMediaItem(index)

            if (newList.isEmpty()) {
                _currentOnlineSong.value = null
                _currentIndex.value = -1
            } else if (index < wasCurrentIndex) {
                _currentIndex.value = wasCurrentIndex - 1
            } else if (index == wasCurrentIndex && index >= newList.size) {
                _currentIndex.value = newList.size - 1
                _currentOnlineSong.value = newList.lastOrNull()
            } else if (index == wasCurrentIndex) {
                _currentOnlineSong.value = newList.getOrNull(index)
            }

            Log.d("MusicPlayer", "Removed online song at index $index, new size: ${newList.size}")
        }
    }

    /**
     * Remove a WebDAV song from the queue by index.
     */
    fun removeFromWebDavQueue(index: Int) {
        // Same index-adjustment rules as removeFromQueue(), applied to the WebDAV queue.
        if (index in webDavSongList.indices) {
            val wasCurrentIndex = _currentIndex.value
            val newList = webDavSongList.toMutableList()
            newList.removeAt(index)
            webDavSongList = newList
            _webDavPlaylist.value = newList

            controller?.removeMediaItem(index)

            if (newList.isEmpty()) {
                _currentWebDavSong.value = null
                _currentIndex.value = -1
            } else if (index < wasCurrentIndex) {
                _currentIndex.value = wasCurrentIndex - 1
            } else if (index == wasCurrentIndex && index >= newList.size) {
                _currentIndex.value = newList.size - 1
                _currentWebDavSong.value = newList.lastOrNull()
            } else if (index == wasCurrentIndex) {
                _currentWebDavSong.value = newList.getOrNull(index)
            }

            Log.d("MusicPlayer", "Removed WebDAV song at index $index, new size: ${newList.size}")
        }
    }

    /**
     * Play an online song from URL.
     */
    fun playOnlineSong(song: OnlineSong, playlist: List<OnlineSong> = listOf(song), quality: String = "320k") {
        Log.d("MusicPlayer", "Playing online song: ${song.name} with quality: $quality")
        _currentSong.value = null // Reset local song
        // Empties the local and WebDAV lists so onMediaItemTransition resolves indices against
        // onlineSongList.
        songList = emptyList()
        _playlist.value = emptyList()
        _currentWebDavSong.value = null
        webDavSongList = emptyList()
        _webDavPlaylist.value = emptyList()
        onlineSongList = playlist
        _onlinePlaylist.value = playlist

        // Each URL comes from getPlayUrl(quality), so the whole queue uses the single quality
        // string passed in, which defaults to "320k".
        val mediaItems = playlist.map { s ->
            MediaItem.Builder()
                .setUri(Uri.parse(s.getPlayUrl(quality)))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(s.name)
                        .setArtist(s.artist)
                        .setAlbumTitle(s.album)
                        .setArtworkUri(Uri.parse(s.getCoverUrl()))
                        .build()
                )
                .build()
        }

        // Without a controller, nothing is queued in the player, but the flows below are still
        // set.
        controller?.let { ctrl ->
            Log.d("MusicPlayer", "Controller is ready, setting ${mediaItems.size} media items")
            ctrl.setMediaItems(mediaItems)
            val idx = playlist.indexOf(song)
            if (idx >= 0) ctrl.seekTo(idx, 0L)
            ctrl.prepare()
            ctrl.play()
        } ?: Log.e("MusicPlayer", "Controller is null, cannot play")

        _currentOnlineSong.value = song
        // Clamped to 0, so a song absent from the playlist reports the first item, where
        // setMediaItems leaves the player.
        _currentIndex.value = playlist.indexOf(song).coerceAtLeast(0)
    }

    /**
     * Play an online song at a specific index.
     */
    fun playOnlineAtIndex(index: Int) {
        if (index in onlineSongList.indices) {
            controller?.seekTo(index, 0L)
            controller?.play()
            _currentOnlineSong.value = onlineSongList[index]
            _currentIndex.value = index
        }
    }

    /**
     * Play a WebDAV song from URL with authentication.
     */
    fun playWebDavSong(song: WebDavSong, playlist: List<WebDavSong> = listOf(song), username: String, password: String) {
        Log.d("MusicPlayer", "Playing WebDAV song: ${song.title}")
        _currentSong.value = null
        _currentOnlineSong.value = null
        songList = emptyList()
        _playlist.value = emptyList()
        onlineSongList = emptyList()
        _onlinePlaylist.value = emptyList()
        webDavSongList = playlist
        _webDavPlaylist.value = playlist

        // Credentials are embedded in every item's URL, so each request carries them without
        // separate headers being set here.
        val mediaItems = playlist.map { s ->
            val authUrl = buildAuthenticatedUrl(s.fileUrl, username, password)
            MediaItem.Builder()
                .setUri(Uri.parse(authUrl))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(s.title)
                        .setArtist(s.artist)
                        .setAlbumTitle(s.album)
                        .build()
                )
                .build()
        }

        controller?.let { ctrl ->
            Log.d("MusicPlayer", "Controller is ready, setting ${mediaItems.size} WebDAV media items")
            ctrl.setMediaItems(mediaItems)
            val idx = playlist.indexOf(song)
            if (idx >= 0) ctrl.seekTo(idx, 0L)
            ctrl.prepare()
            ctrl.play()
        } ?: Log.e("MusicPlayer", "Controller is null, cannot play WebDAV song")

        _currentWebDavSong.value = song
        _currentIndex.value = playlist.indexOf(song).coerceAtLeast(0)
    }

    /**
     * Build a URL with embedded credentials for HTTP Basic Auth.
     * Falls back to the original URL if building fails.
     */
    private fun buildAuthenticatedUrl(url: String, username: String, password: String): String {
        return try {
            val uri = Uri.parse(url)
            // Percent-encoding: reserved characters such as ':' and '@' cannot split the
            // user-info, and the service's interceptor decodes them back. For example, user "a b"
            // with password "p:q" gives "a%20b:p%3Aq".
            val encodedUser = Uri.encode(username)
            val encodedPass = Uri.encode(password)
            val userInfo = "$encodedUser:$encodedPass"
            Uri.Builder()
                .scheme(uri.scheme)
                .encodedAuthority(userInfo + "@" + uri.host + (if (uri.port != -1) ":${uri.port}" else ""))
                .encodedPath(uri.encodedPath)
                .encodedQuery(uri.encodedQuery)
                .build()
                .toString()
        } catch (e: Exception) {
            Log.e("MusicPlayer", "Failed to build authenticated URL: ${e.message}")
            // On any exception, the URL is returned without credentials.
            url
        }
    }

    /**
     * Play a WebDAV song at a specific index.
     */
    fun playWebDavAtIndex(index: Int) {
        // Seeks by index in the controller, which lines up because playWebDavSong() built one
        // MediaItem per webDavSongList entry in order.
        if (index in webDavSongList.indices) {
            controller?.seekTo(index, 0L)
            controller?.play()
            _currentWebDavSong.value = webDavSongList[index]
            _currentIndex.value = index
        }
    }

    /**
     * Replace the current WebDAV song.
     */
    fun updateCurrentWebDavSong(song: WebDavSong) {
        // Changes only the flow; the queue, the index and the player are untouched.
        _currentWebDavSong.value = song
    }

    /**
     * Release the controller connection.
     */
    fun release() {
        // The timer is stopped before the scope is cancelled, so both timer flows are reset to
        // off.
        cancelSleepTimer()
        timerScope.cancel()
        controllerFuture?.let {
            // releaseFuture releases the controller if it connected, or cancels the pending
            // connection.
            MediaController.releaseFuture(it)
        }
        controller = null
    }

    /**
     * Predefined sleep timer options in minutes.
     */
    companion object {
        /**
         * Minutes paired with display labels; setSleepTimer() takes milliseconds, so 15
         * corresponds to 900000 ms.
         */
        val SLEEP_TIMER_OPTIONS = listOf(
            15 to "15 分钟",
            30 to "30 分钟",
            45 to "45 分钟",
            60 to "1 小时",
            90 to "1.5 小时",
            120 to "2 小时"
        )
    }
}
