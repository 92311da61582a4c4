package com.pelnotra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.api.LocalSongBackup
import com.pelnotra.app.data.api.SongBackup
import com.pelnotra.app.data.api.SyncStatus
import com.pelnotra.app.data.api.WebDavConfigBackup
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 核心 ViewModel：负责播放列表管理、用户设置、WebDAV、在线音乐
 */
class MusicViewModel(application: Application) : AndroidViewModel(application) {

    private val _syncStatus = MutableStateFlow<SyncStatus?>(null)
    val syncStatus: StateFlow<SyncStatus?> = _syncStatus
    private val _accountLoading = MutableStateFlow(false)
    val accountLoading: StateFlow<Boolean> = _accountLoading
    private val _accountError = MutableStateFlow<String?>(null)
    val accountError: StateFlow<String?> = _accountError

    fun register(username: String, email: String, password: String) {
        viewModelScope.launch {
            // Clear the previous error so a stale message is not shown during a new attempt.
            _accountLoading.value = true; _accountError.value = null
            accountRepository.register(username, email, password)
                .onSuccess { /* 注册成功后不自动登录 */ }
                .onFailure { _accountError.value = it.message ?: "注册失败" }
            // Runs after either outcome, so the loading flag is reset on success and failure
            // alike.
            _accountLoading.value = false
        }
    }

    fun logout() {
        viewModelScope.launch {
            _accountLoading.value = true
            accountRepository.logout()
            // Clear the cached sync status so the previous account's status is not shown after
            // logout.
            _syncStatus.value = null
            _accountLoading.value = false
        }
    }

    fun loadSyncStatus() {
        viewModelScope.launch {
            // A failed fetch is ignored and the last known status stays in place.
            accountRepository.getSyncStatus().onSuccess { _syncStatus.value = it }
        }
    }

    fun backupData() {
        viewModelScope.launch {
            _accountLoading.value = true; _accountError.value = null
            // 收集本地歌单数据
            val playlists = playlistRepository.getAllPlaylists().first()
            val onlineSongsMap = mutableMapOf<Long, List<SongBackup>>()
            val localSongsMap = mutableMapOf<Long, List<LocalSongBackup>>()
            for (pl in playlists) {
                val onlineSongs = playlistRepository.getOnlineSongsInPlaylist(pl.id).first()
                onlineSongsMap[pl.id] = onlineSongs.map { SongBackup(it.onlineSongId, it.name, it.artist, it.album, it.platform, false) }
                // Online songs are collected for every playlist, but local file entries only for
                // LOCAL playlists; other types get no key in localSongsMap.
                if (pl.type == PlaylistType.LOCAL) {
                    val localSongs = playlistRepository.getSongsInPlaylist(pl.id).first()
                    localSongsMap[pl.id] = localSongs.map { LocalSongBackup(it.title, it.artist, it.album, it.duration, it.path) }
                }
            }
            val webDavConfigs = webDavRepository.getAllConfigs().first()
            val webDavBackups = webDavConfigs.map { WebDavConfigBackup(it.name, it.serverUrl, it.username, it.password, it.musicPath) }

            accountRepository.backupData(playlists, onlineSongsMap, localSongsMap, webDavBackups,
                themeMode = _themeMode.value.name, apiBaseUrl = apiBaseUrl.value,
                onlineMusicEnabled = onlineEnabled.value, webDavEnabled = webDavEnabled.value,
                downloadPath = downloadDir.value)
                .onSuccess { loadSyncStatus() }
                .onFailure { _accountError.value = it.message ?: "备份失败" }
            _accountLoading.value = false
        }
    }

}
