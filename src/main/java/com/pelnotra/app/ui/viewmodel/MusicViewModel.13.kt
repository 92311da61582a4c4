package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.analytics.AnalyticsManager
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavItem
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.data.navidrome.NavidromeRepository
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.webdav.WebDavRepository
import com.pelnotra.app.player.MusicPlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MusicViewModel(
    application: Application,
    val webDavRepository: WebDavRepository,
    val navidromeRepository: NavidromeRepository,
    val playerController: MusicPlayerController,
    private val appPreferences: AppPreferences,
    val analyticsManager: AnalyticsManager
) : AndroidViewModel(application) {

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    // WebDAV related states
    private val _webDavLoading = MutableStateFlow(false)
    
    private val _webDavScanning = MutableStateFlow(false)
    
    private val _webDavError = MutableStateFlow<String?>(null)
    
    private val _webDavTestResult = MutableStateFlow<Boolean?>(null)
    
    private val _webDavCurrentPath = MutableStateFlow<String?>(null)
    
    private val _webDavItems = MutableStateFlow<List<WebDavItem>>(emptyList())
    
    private val _webDavSongs = MutableStateFlow<List<WebDavSong>>(emptyList())

    // Navidrome related states
    private val _navidromeError = MutableStateFlow<String?>(null)
    
    private val _navidromeTestResult = MutableStateFlow<Boolean?>(null)

    fun loadWebDavFiles(configId: Long, path: String, forceRefresh: Boolean) {
        viewModelScope.launch {
            _webDavLoading.value = true
            _webDavError.value = null
            // The path is set before the request, so it shows the requested path even if loading
            // fails.
            _webDavCurrentPath.value = path
            
            webDavRepository.listFiles(configId, path)
                .onSuccess { items ->
                    _webDavItems.value = items
                }
                .onFailure { error ->
                    Log.e("MusicViewModel", "Failed to load WebDAV files: ${error.message}")
                    _webDavError.value = "加载失败: ${error.message}"
                    // On failure the list is emptied so items from the previous path are not shown
                    // under the new one.
                    _webDavItems.value = emptyList()
                }
            
            // The flag is reset after both success and failure.
            _webDavLoading.value = false
        }
    }

    fun scanWebDavMusic(configId: Long) {
        viewModelScope.launch {
            _webDavScanning.value = true
            _webDavError.value = null
            
            webDavRepository.scanMusic(configId, forceRefresh = true)
                .onSuccess { songs ->
                    _webDavSongs.value = songs
                    Log.d("MusicViewModel", "Scanned ${songs.size} WebDAV songs")
                }
                .onFailure { error ->
                    Log.e("MusicViewModel", "Failed to scan WebDAV music: ${error.message}")
                    // A failed scan keeps the previously scanned songs.
                    _webDavError.value = "扫描失败: ${error.message}"
                }
            
            _webDavScanning.value = false
        }
    }

    fun playWebDavSong(song: WebDavSong, playlist: List<WebDavSong> = listOf(song)) {
        viewModelScope.launch {
            try {
                val config = webDavRepository.getConfig(song.configId)
                // A missing config stops playback and leaves the current queue untouched.
                if (config == null) {
                    _webDavError.value = "配置不存在"
                    return@launch
                }
                // The queue is cleared first so the given playlist replaces it rather than being
                // added to it.
                playerController.clearQueue()
                playerController.playWebDavSong(song, playlist, config.username, config.password)
                
                val user = currentUser.value
                analyticsManager.trackSongPlay(user?.id, song.title, song.artist, true)
                
                Log.d("MusicViewModel", "Playing WebDAV song: ${song.title}")
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to play WebDAV song: ${e.message}")
                _webDavError.value = "播放失败: ${e.message}"
            }
        }
    }

    fun clearWebDavError() {
        _webDavError.value = null
        _webDavTestResult.value = null
    }

    fun savePlayingState() {
        val position = playerController.currentPosition.value
        // Priority is local, then online, then WebDAV. If nothing is playing, nothing is written
        // and any earlier saved state stays.
        if (playerController.currentSong.value != null) {
            val song = playerController.currentSong.value!!
            appPreferences.savePlayingState(
                songId = song.id.toString(),
                songType = "local",
                position = position
            )
        } else if (playerController.currentOnlineSong.value != null) {
            val song = playerController.currentOnlineSong.value!!
            appPreferences.savePlayingState(
                songId = "${song.platform}_${song.id}",
                songType = "online",
                position = position
            )
        } else if (playerController.currentWebDavSong.value != null) {
            val song = playerController.currentWebDavSong.value!!
            appPreferences.savePlayingState(
                songId = song.id,
                songType = "webdav",
                position = position
            )
        }
    }

    fun restorePlayingState() {
        viewModelScope.launch {
            val savedSongId = appPreferences.lastPlayingSongId.value
            val savedSongType = appPreferences.lastPlayingSongType.value
            val savedPosition = appPreferences.lastPlayingPosition.value

            if (savedSongId.isNullOrBlank() || savedSongType.isNullOrBlank()) {
                return@launch
            }

            when (savedSongType) {
                "local" -> {
                    // Local ids are saved with toString(), so a value that is not a number ends
                    // the restore with no error.
                    val songIdLong = savedSongId.toLongOrNull() ?: return@launch
                    // A local song is restored only if it is in the currently loaded song list;
                    // with an empty list nothing happens.
                    val song = _songs.value.find { it.id == songIdLong }
                    if (song != null) {
                        playerController.playSong(song, _songs.value)
                        // The fixed 500 ms wait gives playSong time to start before the saved
                        // position is applied; pause then leaves the song at that position without
                        // sound.
                        delay(500)
                        playerController.seekTo(savedPosition)
                        playerController.pause()
                    }
                }
                // Online and WebDAV songs are not restored
                "online" -> {
                }
                "webdav" -> {
                }
            }
        }
    }

    fun addSongsToPlaylist(playlistId: Long, songs: List<Song>) {
        viewModelScope.launch {
            Log.d("MusicViewModel", "Adding ${songs.size} songs to playlist $playlistId")
        }
    }

    fun saveNavidromeConfig(config: NavidromeConfig) {
        viewModelScope.launch {
            try {
                navidromeRepository.saveConfig(config)
                // A saved config makes the earlier test result outdated. On failure the old result
                // is kept.
                _navidromeTestResult.value = null
            } catch (e: Exception) {
                _navidromeError.value = "保存配置失败: ${e.message}"
            }
        }
    }
}
