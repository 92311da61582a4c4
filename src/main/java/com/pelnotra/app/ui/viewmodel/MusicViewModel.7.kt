package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.config.AppConfigManager
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.PlaylistRepository
import com.pelnotra.app.service.FloatingLyricsService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MusicViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * None of the lateinit properties are assigned in this class, so each must be set before use;
     * reading one that is unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var playlistRepository: PlaylistRepository
        private set

    private lateinit var appPreferences: AppPreferences

    private lateinit var appConfigManager: AppConfigManager

    private lateinit var _floatingLyricsEnabled: MutableStateFlow<Boolean>

    lateinit var floatingLyricsLocked: StateFlow<Boolean>
        private set

    lateinit var allPlaylists: Flow<List<Playlist>>
        private set

    lateinit var localPlaylists: Flow<List<Playlist>>
        private set

    lateinit var onlinePlaylists: Flow<List<Playlist>>
        private set

    lateinit var importingPlaylist: StateFlow<Boolean>
        private set

    lateinit var importError: StateFlow<String?>
        private set

    fun setFloatingLyricsDoubleLine(enabled: Boolean) {
        // Written before updateFloatingLyricsStyle because that method reads every style value
        // back from appPreferences. The same order applies to the other style setters.
        appPreferences.setFloatingLyricsDoubleLine(enabled)
        updateFloatingLyricsStyle()
    }

    fun setFloatingLyricsFontSize(size: Int) {
        appPreferences.setFloatingLyricsFontSize(size)
        updateFloatingLyricsStyle()
    }

    fun setFloatingLyricsTextColor(color: Long) {
        appPreferences.setFloatingLyricsTextColor(color)
        updateFloatingLyricsStyle()
    }

    fun setFloatingLyricsBgColor(color: Long) {
        appPreferences.setFloatingLyricsBgColor(color)
        updateFloatingLyricsStyle()
    }

    fun setFloatingLyricsLocked(locked: Boolean) {
        appPreferences.setFloatingLyricsLocked(locked)
        // Unlike the style setters, the lock state is pushed to the service even when floating
        // lyrics are disabled.
        FloatingLyricsService.updateLocked(locked)
    }

    // Pushes the stored style to the floating lyrics window while it is shown
    private fun updateFloatingLyricsStyle() {
        if (_floatingLyricsEnabled.value) {
            FloatingLyricsService.updateStyle(
                appPreferences.floatingLyricsDoubleLine.value,
                appPreferences.floatingLyricsFontSize.value,
                appPreferences.floatingLyricsTextColor.value,
                appPreferences.floatingLyricsBgColor.value
            )
        }
    }

    /**
     * Fire-and-forget: the caller gets no result, and the work is cancelled if the ViewModel is
     * cleared first.
     */
    fun createPlaylist(name: String, type: PlaylistType, description: String = "") {
        viewModelScope.launch {
            playlistRepository.createPlaylist(name, type, description)
        }
    }

    fun deletePlaylist(playlist: Playlist) {
        viewModelScope.launch {
            playlistRepository.deletePlaylist(playlist)
        }
    }

    fun addSongToPlaylist(playlistId: Long, song: Song) {
        viewModelScope.launch {
            playlistRepository.addSongToPlaylist(playlistId, song)
        }
    }

    fun addOnlineSongToPlaylist(playlistId: Long, song: OnlineSong) {
        viewModelScope.launch {
            playlistRepository.addOnlineSongToPlaylist(playlistId, song)
        }
    }

    fun removeSongFromPlaylist(playlistId: Long, songId: Long) {
        viewModelScope.launch {
            playlistRepository.removeSongFromPlaylist(playlistId, songId)
        }
    }

    fun removeOnlineSongFromPlaylist(playlistId: Long, songId: String, platform: String) {
        viewModelScope.launch {
            playlistRepository.removeOnlineSongFromPlaylist(playlistId, songId, platform)
        }
    }

    private fun refreshMusicApiBaseUrlFromServer() {
        viewModelScope.launch {
            val result = appConfigManager.fetchMusicApiBaseUrl()
            // On failure the stored base URL is left unchanged and the error is only logged.
            result.onSuccess { url ->
                appPreferences.setApiBaseUrl(url)
            }.onFailure { e ->
                Log.w("MusicViewModel", "Failed to fetch music API base URL: ${e.message}")
            }
        }
    }

    fun setOnlineEnabled(enabled: Boolean) {
        // The flag is stored first. Only enabling triggers a server fetch, and disabling leaves
        // the stored URL as it is.
        appPreferences.setOnlineEnabled(enabled)
        if (enabled) {
            refreshMusicApiBaseUrlFromServer()
        }
    }

    fun setApiBaseUrl(url: String) {
        // A fetch still running from setOnlineEnabled overwrites this value if it succeeds later.
        appPreferences.setApiBaseUrl(url)
    }
}
