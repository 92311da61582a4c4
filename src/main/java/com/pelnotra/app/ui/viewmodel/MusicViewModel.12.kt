package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.api.Message
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.app.data.webdav.WebDavRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    val webDavRepository: WebDavRepository
    private val _webDavError: MutableStateFlow<String?>
    private val _webDavTesting: MutableStateFlow<Boolean>
    private val _webDavTestResult: MutableStateFlow<Boolean?>
    val accountRepository: AccountRepository
    private val isLoggedIn: StateFlow<Boolean>
    private val _inbox: MutableStateFlow<List<Message>>
    private val _unreadCount: MutableStateFlow<Int>

    fun saveWebDavConfig(config: WebDavConfig) {
        viewModelScope.launch {
            try {
                webDavRepository.saveConfig(config)
                _webDavError.value = null
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to save WebDAV config: ${e.message}")
                _webDavError.value = "保存失败: ${e.message}"
            }
        }
    }

    fun deleteWebDavConfig(config: WebDavConfig) {
        viewModelScope.launch {
            try {
                webDavRepository.deleteConfig(config)
                _webDavError.value = null
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to delete WebDAV config: ${e.message}")
                _webDavError.value = "删除失败: ${e.message}"
            }
        }
    }

    fun toggleWebDavEnabled(configId: Long, enabled: Boolean) {
        viewModelScope.launch {
            try {
                webDavRepository.toggleEnabled(configId, enabled)
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to toggle WebDAV enabled: ${e.message}")
            }
        }
    }

    fun testWebDavConnection(config: WebDavConfig) {
        viewModelScope.launch {
            _webDavTesting.value = true
            _webDavTestResult.value = null
            _webDavError.value = null
            val result = webDavRepository.testConnection(config)
            result.onSuccess {
                _webDavTestResult.value = true
            }.onFailure { e ->
                _webDavTestResult.value = false
                _webDavError.value = "连接失败: ${e.message}"
            }
            _webDavTesting.value = false
        }
    }

    fun sendMessage(content: String) {
        if (!isLoggedIn.value) return
        viewModelScope.launch {
            try {
                val resp = accountRepository.sendMessage(content)
                if (resp.code == 200) {
                    fetchMessages()
                }
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to send message: ${e.message}")
            }
        }
    }

    fun markMessageAsRead(messageId: Long) {
        if (!isLoggedIn.value) return
        viewModelScope.launch {
            try {
                accountRepository.markMessageAsRead(messageId)
                _inbox.value = _inbox.value.map { msg ->
                    if (msg.id == messageId) msg.copy(isRead = 1) else msg
                }
                _unreadCount.value = _inbox.value.count { it.isRead == 0 }
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to mark message as read: ${e.message}")
            }
        }
    }

    fun fetchUnreadCount() {
        if (!isLoggedIn.value) return
        viewModelScope.launch {
            try {
                val resp = accountRepository.getUnreadCount()
                if (resp.code == 200 && resp.data != null) {
                    _unreadCount.value = resp.data
                }
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to fetch unread count: ${e.message}")
            }
        }
    }
}
