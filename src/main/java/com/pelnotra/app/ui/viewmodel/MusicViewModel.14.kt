package com.pelnotra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.database.AppDatabase
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.NavidromeSong
import com.pelnotra.app.data.navidrome.NavidromeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Saving, deleting, toggling, testing and connecting Navidrome configurations,
// and loading Navidrome data after a connection.
class MusicViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getDatabase(application)

    // Navidrome相关
    val navidromeRepository = NavidromeRepository(database.navidromeConfigDao())

    private val _navidromeLoading = MutableStateFlow(false)
    private val _navidromeError = MutableStateFlow<String?>(null)
    private val _navidromeTestResult = MutableStateFlow<Boolean?>(null)
    private val _navidromeTestLoading = MutableStateFlow(false)
    private val _currentNavidromeConfig = MutableStateFlow<NavidromeConfig?>(null)
    private val _navidromeArtists = MutableStateFlow<List<com.pelnotra.app.data.navidrome.Artist>>(emptyList())
    private val _navidromeAlbums = MutableStateFlow<List<com.pelnotra.app.data.navidrome.Album>>(emptyList())
    private val _navidromeRandomSongs = MutableStateFlow<List<NavidromeSong>>(emptyList())

    /**
     * 更新Navidrome配置
     */
    fun updateNavidromeConfig(config: NavidromeConfig) {
        viewModelScope.launch {
            try {
                navidromeRepository.updateConfig(config)
            } catch (e: Exception) {
                _navidromeError.value = "更新配置失败: ${e.message}"
            }
        }
    }

    /**
     * 删除Navidrome配置
     */
    fun deleteNavidromeConfig(config: NavidromeConfig) {
        viewModelScope.launch {
            try {
                navidromeRepository.deleteConfig(config)
            } catch (e: Exception) {
                _navidromeError.value = "删除配置失败: ${e.message}"
            }
        }
    }

    /**
     * 切换Navidrome配置启用状态
     */
    fun toggleNavidromeConfigEnabled(config: NavidromeConfig, enabled: Boolean) {
        viewModelScope.launch {
            navidromeRepository.updateConfig(config.copy(enabled = enabled))
        }
    }

    /**
     * 测试Navidrome连接
     */
    fun testNavidromeConnection(config: NavidromeConfig) {
        viewModelScope.launch {
            _navidromeTestLoading.value = true
            // Cleared first so the previous result is not shown while this test runs.
            _navidromeTestResult.value = null
            val result = navidromeRepository.testConnection(config)
            // A failed test and a result that is not true both show as false, so the flow only
            // holds null while a test is running.
            _navidromeTestResult.value = result.getOrNull() == true
            _navidromeTestLoading.value = false
        }
    }

    /**
     * 连接到Navidrome服务器
     */
    fun connectNavidrome(config: NavidromeConfig) {
        viewModelScope.launch {
            _currentNavidromeConfig.value = config
            _navidromeLoading.value = true
            _navidromeError.value = null
            navidromeRepository.updateLastConnected(config.id)
            loadNavidromeData(config)
        }
    }

    /**
     * 加载Navidrome数据
     */
    private suspend fun loadNavidromeData(config: NavidromeConfig) {
        try {
            // The three requests run one after another, not in parallel.
            val artistsResult = navidromeRepository.getArtists(config)
            // First page of 50 albums sorted by "newest", starting at offset 0.
            val albumsResult = navidromeRepository.getAlbumList(config, "newest", 50, 0)
            val songsResult = navidromeRepository.getRandomSongs(config, 30)

            // A failed request leaves that list as it was, so it can still hold data from an
            // earlier connection.
            artistsResult.getOrNull()?.let { _navidromeArtists.value = it }
            albumsResult.getOrNull()?.let { _navidromeAlbums.value = it }
            songsResult.getOrNull()?.let { _navidromeRandomSongs.value = it }

            // The error is set only when both artists and albums fail. A failure of random songs
            // alone, or of one of the two, sets no error.
            if (artistsResult.isFailure && albumsResult.isFailure) {
                _navidromeError.value = "加载数据失败"
            }
        } catch (e: Exception) {
            _navidromeError.value = "加载数据失败: ${e.message}"
        } finally {
            // Runs even after an exception, so the loading flag set in connectNavidrome is always
            // cleared here.
            _navidromeLoading.value = false
        }
    }

}
