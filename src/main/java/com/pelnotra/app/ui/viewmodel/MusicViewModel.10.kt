package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.PlaylistRepository
import com.pelnotra.app.data.webdav.WebDavRepository
import com.pelnotra.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MusicRepository.getInstance(application)
    val playlistRepository = PlaylistRepository.getInstance(application)
    val webDavRepository = WebDavRepository.getInstance(application)
    private val appPreferences = AppPreferences(application)
    val accountRepository = AccountRepository(application)

    /**
     * The stored index must be a valid ThemeMode ordinal, or this lookup throws while the
     * ViewModel is being created.
     */
    private val _themeMode = MutableStateFlow(ThemeMode.values()[appPreferences.getThemeModeIndex()])

    // 账号 / 数据同步相关状态
    private val _accountLoading = MutableStateFlow(false)
    private val _accountError = MutableStateFlow<String?>(null)

    // 恢复数据
    fun restoreData() {
        viewModelScope.launch {
            Log.d("MusicViewModel", "restoreData: 开始恢复数据...")
            _accountLoading.value = true
            // This clears the previous error so a stale message does not outlive a new attempt.
            _accountError.value = null
            
            val result = accountRepository.restoreData()
            
            result.fold(
                onSuccess = { backupData ->
                    Log.d("MusicViewModel", "restoreData: 收到数据, 开始处理...")
                    
                    // 恢复设置
                    try {
                        // An unknown theme name makes valueOf throw. It is caught here so the
                        // remaining settings, configs and playlists are still restored.
                        _themeMode.value = ThemeMode.valueOf(backupData.settings.themeMode)
                        // The theme is persisted as an ordinal, so reordering ThemeMode entries
                        // changes which theme a stored index means.
                        appPreferences.setThemeModeIndex(_themeMode.value.ordinal)
                        Log.d("MusicViewModel", "restoreData: 设置恢复完成")
                    } catch (e: Exception) {
                        Log.w("MusicViewModel", "restoreData: 设置恢复异常: ${e.message}")
                    }
                    appPreferences.setApiBaseUrl(backupData.settings.apiBaseUrl)
                    appPreferences.setOnlineEnabled(backupData.settings.onlineEnabled)
                    appPreferences.setWebDavEnabled(backupData.settings.webDavEnabled)
                    backupData.settings.downloadDir?.let { if (it.isNotBlank()) appPreferences.setDownloadDir(it) }
                    
                    // 恢复 WebDAV 配置
                    backupData.webDavConfigs?.forEach { configBackup ->
                        val exists = webDavRepository.getAllConfigs().first().any { 
                            // A config counts as present only when both name and serverUrl match,
                            // so running restore again does not duplicate it.
                            it.name == configBackup.name && it.serverUrl == configBackup.serverUrl 
                        }
                        if (!exists) {
                            webDavRepository.saveConfig(
                                WebDavConfig(
                                    name = configBackup.name,
                                    serverUrl = configBackup.serverUrl,
                                    username = configBackup.username,
                                    password = configBackup.password,
                                    rootPath = configBackup.rootPath
                                )
                            )
                        }
                    }
                    
                    // 获取当前本地歌曲列表，用于匹配恢复的本地歌曲
                    val localSongs = repository.getAllSongs().first()
                    
                    // 恢复歌单
                    backupData.playlists?.forEach { backupPlaylist ->
                        // 创建或复用歌单
                        val playlistType = try {
                            PlaylistType.valueOf(backupPlaylist.type)
                        } catch (e: Exception) {
                            // An unrecognised type falls back to LOCAL, which also turns on
                            // local-song matching below.
                            PlaylistType.LOCAL
                        }
                        
                        // 检查是否已存在同名歌单
                        val existingPlaylist = playlistRepository.getAllPlaylists().first()
                            .find { it.name == backupPlaylist.name }
                        // An existing playlist with the same name is reused as is, so the backup's
                        // type and description are ignored for it.
                        val playlistId = existingPlaylist?.id 
                            ?: playlistRepository.createPlaylist(backupPlaylist.name, playlistType, backupPlaylist.description)
                        
                        // 恢复在线歌曲
                        backupPlaylist.songs?.forEach { songBackup ->
                            if (!songBackup.isLocal) {
                                val onlineSong = com.pelnotra.app.data.entity.OnlineSong(
                                    id = songBackup.id,
                                    name = songBackup.name,
                                    artist = songBackup.artist,
                                    album = songBackup.album,
                                    platform = songBackup.platform
                                )
                                playlistRepository.addOnlineSongToPlaylist(playlistId, onlineSong)
                            }
                        }
                        
                        // 恢复本地歌曲（通过路径或标题+艺术家匹配）
                        if (playlistType == PlaylistType.LOCAL) {
                            // Local songs are restored only into LOCAL playlists, while online
                            // songs are added whatever the type.
                            backupPlaylist.localSongs?.forEach { localSong ->
                                val matchedSong = localSongs.find { 
                                    // The first song in library order that matches wins, either by
                                    // path or by title plus artist.
                                    it.path == localSong.filePath || 
                                    (it.title == localSong.title && it.artist == localSong.artist)
                                }
                                // Backed-up local songs with no match in the current library are
                                // skipped without any error.
                                if (matchedSong != null) {
                                    playlistRepository.addSongToPlaylist(playlistId, matchedSong)
                                }
                            }
                        }
                    }
                },
                onFailure = { error ->
                    Log.e("MusicViewModel", "restoreData: 恢复失败: ${error.javaClass.simpleName}: ${error.message}", error)
                    _accountError.value = error.message ?: "恢复失败"
                }
            )
            
            Log.d("MusicViewModel", "restoreData: 恢复流程结束")
            // Loading is cleared once the fold has finished, on both success and failure.
            _accountLoading.value = false
        }
    }
}
