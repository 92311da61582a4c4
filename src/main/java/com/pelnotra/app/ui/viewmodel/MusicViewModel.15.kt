package com.pelnotra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.analytics.AnalyticsManager
import com.pelnotra.app.data.api.UserInfo
import com.pelnotra.app.data.download.DownloadManager
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.NavidromeSong
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.navidrome.NavidromeClient
import com.pelnotra.app.data.navidrome.NavidromeRepository
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.webdav.WebDavRepository
import com.pelnotra.app.player.MusicPlayerController
import com.pelnotra.app.player.equalizer.EqualizerManager
import com.pelnotra.app.service.MusicPlaybackService
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MusicViewModel(
    application: Application,
    private val webDavRepository: WebDavRepository,
    private val appPreferences: AppPreferences,
    val navidromeRepository: NavidromeRepository,
    val playerController: MusicPlayerController,
    private val downloadManager: DownloadManager,
    private val equalizerManager: EqualizerManager,
    private val analyticsManager: AnalyticsManager
) : AndroidViewModel(application) {

    private val currentUser: StateFlow<UserInfo?> = MutableStateFlow(null)

    private val _navidromeLoading = MutableStateFlow(false)
    private val _navidromeError = MutableStateFlow<String?>(null)
    private val _navidromeTestResult = MutableStateFlow<Boolean?>(null)
    private val _currentNavidromeConfig = MutableStateFlow<NavidromeConfig?>(null)
    private val _navidromeAlbumSongs = MutableStateFlow<List<NavidromeSong>>(emptyList())
    private val _currentNavidromeSong = MutableStateFlow<NavidromeSong?>(null)

    fun refreshNavidromeData() {
        // Without a saved config this returns at once and never touches the loading flag, so no
        // spinner appears.
        val navidromeConfig = _currentNavidromeConfig.value ?: return
        viewModelScope.launch {
            _navidromeLoading.value = true
            loadNavidromeData(navidromeConfig)
        }
    }

    fun loadNavidromeAlbumSongs(albumId: String) {
        val navidromeConfig = _currentNavidromeConfig.value ?: return
        viewModelScope.launch {
            _navidromeLoading.value = true
            // On failure the previous album's song list is kept, so the screen can still show an
            // older album beside the error message.
            navidromeRepository.getAlbumSongs(navidromeConfig, albumId)
                .onSuccess { songs ->
                    _navidromeAlbumSongs.value = songs
                }
                .onFailure { error ->
                    _navidromeError.value = "加载专辑歌曲失败: ${error.message}"
                }
            // Reached after both success and failure, so the loading flag is cleared either way.
            _navidromeLoading.value = false
        }
    }

    fun playNavidromeSong(song: NavidromeSong, playlist: List<NavidromeSong>) {
        // The config is read before launching, so the client below uses the same server settings
        // for the whole playlist even if the config changes meanwhile.
        val navidromeConfig = _currentNavidromeConfig.value ?: return
        viewModelScope.launch {
            // Set before any URLs are built, so the UI marks the song as current before playback
            // starts.
            _currentNavidromeSong.value = song
            val client = NavidromeClient(navidromeConfig)
            val onlineSong = OnlineSong(
                id = song.id,
                title = song.title,
                artist = song.artist,
                album = song.album,
                source = "navidrome",
                coverUrl = song.coverArtId?.let { client.getCoverArtUrl(it) } ?: "",
                lyricUrl = "",
                musicUrl = client.getStreamUrl(song.id)
            )
            // The selected song is converted separately; an empty playlist gives an empty list
            // here.
            val onlinePlaylist = playlist.map {
                OnlineSong(
                    id = it.id,
                    title = it.title,
                    artist = it.artist,
                    album = it.album,
                    source = "navidrome",
                    coverUrl = it.coverArtId?.let { coverId -> client.getCoverArtUrl(coverId) } ?: "",
                    lyricUrl = "",
                    musicUrl = client.getStreamUrl(it.id)
                )
            }
            playerController.playOnlineSong(onlineSong, onlinePlaylist, appPreferences.playbackQuality.value)
        }
    }

    fun getNavidromeCoverUrl(id: String): String {
        // An empty string means no server is configured; callers get no cover URL then.
        val navidromeConfig = _currentNavidromeConfig.value ?: return ""
        val client = NavidromeClient(navidromeConfig)
        return client.getCoverArtUrl(id)
    }

    fun clearNavidromeError() { _navidromeError.value = null }

    fun clearNavidromeTestResult() { _navidromeTestResult.value = null }

    /**
     * Playing state is saved before the player is released.
     */
    override fun onCleared() {
        super.onCleared()
        savePlayingState()
        // Passes null when no user is known.
        analyticsManager.endSession(currentUser.value?.id)
        equalizerManager.release()
        MusicPlaybackService.removeAudioSessionListener()
        playerController.release()
        downloadManager.release()
        webDavRepository.clearCache()
    }
}
