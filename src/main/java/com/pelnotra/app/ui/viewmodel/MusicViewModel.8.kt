package com.pelnotra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pelnotra.app.data.api.DesktopBackupData
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.OnlineMusicRepository
import com.pelnotra.app.data.repository.PlaylistRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    
    private val repository = MusicRepository(application)
    private val onlineRepository = OnlineMusicRepository(application)
    val playlistRepository = PlaylistRepository(
        application,
        repository.playlistDao,
        repository.songDao,
        repository.playlistSongDao
    )
    val accountRepository = AccountRepository(application)
    
    private val _accountLoading = MutableStateFlow(false)
    
    private val _accountError = MutableStateFlow<String?>(null)
    
private val _importingPlaylist = MutableStateFlow(false)

    private val _importError = MutableStateFlow<String?>(null)
    
    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting.asStateFlow()
    
    private val _isImportingDesktop = MutableStateFlow(false)
    val isImportingDesktop: StateFlow<Boolean> = _isImportingDesktop.asStateFlow()
    
    private val _exportImportMessage = MutableStateFlow<String?>(null)
    val exportImportMessage: StateFlow<String?> = _exportImportMessage.asStateFlow()

fun importPlaylistFromPlatform(
        platform: MusicPlatform,
        playlistId: String,
        onSuccess: (String) -> Unit
    ) {
        viewModelScope.launch {
            _importingPlaylist.value = true
            _importError.value = null
            
            // The playlist is created only after the platform fetch succeeds, so a failed fetch
            // leaves no empty playlist behind.
            onlineRepository.importPlaylist(platform, playlistId)
                .onSuccess { (name, songList) ->
                    val newPlaylistId = playlistRepository.createPlaylist(name, PlaylistType.ONLINE, "从${platform.displayName}导入")
                    
                    // Songs are added one at a time in the order the platform returned them.
                    songList.forEach { song ->
                        playlistRepository.addOnlineSongToPlaylist(newPlaylistId, song)
                    }
                    
                    // Runs only after every song has been added.
                    onSuccess(name)
                }
                .onFailure { e ->
                    _importError.value = e.message ?: "导入失败"
                }
            
            _importingPlaylist.value = false
        }
    }
    
    fun clearImportError() {
        _importError.value = null
    }

    fun exportPlaylistsToJson(): String? {
        return try {
            // Blocks the calling thread until the export finishes so the JSON can be returned
            // directly. Any failure returns null and leaves the reason in exportImportMessage.
            val data = runBlocking {
                playlistRepository.exportToDesktopFormat()
            }
            // Pretty printing keeps the exported file readable.
            GsonBuilder().setPrettyPrinting().create().toJson(data)
        } catch (e: Exception) {
            _exportImportMessage.value = "导出失败: ${e.message}"
            null
        }
    }

    fun importPlaylistsFromJson(jsonContent: String, onComplete: (Int) -> Unit) {
        viewModelScope.launch {
            _isImportingDesktop.value = true
            // Clears the previous result so an old message is not shown while this import runs.
            _exportImportMessage.value = null
            try {
                // Malformed JSON throws here and is reported by the catch below, so nothing is
                // imported.
                val data = Gson().fromJson(jsonContent, DesktopBackupData::class.java)
                val importedCount = playlistRepository.importFromDesktopFormat(data)
                _exportImportMessage.value = "成功导入 $importedCount 个歌单"
                // onComplete runs exactly once per call, with 0 on any failure.
                onComplete(importedCount)
            } catch (e: Exception) {
                _exportImportMessage.value = "导入失败: ${e.message}"
                onComplete(0)
            }
            _isImportingDesktop.value = false
        }
    }

    fun clearExportImportMessage() {
        _exportImportMessage.value = null
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _accountLoading.value = true
            _accountError.value = null
            accountRepository.login(username, password)
                .onSuccess {
                    // Sync status and profile are loaded only after a successful login. A failed
                    // login stops here and just sets the error.
                    loadSyncStatus()
                    accountRepository.getProfile()
                }
                .onFailure { error ->
                    _accountError.value = error.message ?: "登录失败"
                }
            _accountLoading.value = false
        }
    }

    private val _forgotPasswordLoading = MutableStateFlow(false)
    val forgotPasswordLoading: StateFlow<Boolean> = _forgotPasswordLoading.asStateFlow()
    
    private val _forgotPasswordMessage = MutableStateFlow<String?>(null)
    val forgotPasswordMessage: StateFlow<String?> = _forgotPasswordMessage.asStateFlow()
    
    fun forgotPassword(email: String) {
        viewModelScope.launch {
            _forgotPasswordLoading.value = true
            _forgotPasswordMessage.value = null
            // The success text and the failure text both go to forgotPasswordMessage, so the UI
            // shows either one in the same place.
            accountRepository.forgotPassword(email)
                .onSuccess { message ->
                    _forgotPasswordMessage.value = message
                }
                .onFailure { error ->
                    _forgotPasswordMessage.value = error.message ?: "发送失败"
                }
            _forgotPasswordLoading.value = false
        }
    }
    
    fun clearForgotPasswordMessage() {
        _forgotPasswordMessage.value = null
    }

}
