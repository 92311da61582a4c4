package com.pelnotra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.analytics.AnalyticsManager
import com.pelnotra.app.data.api.UserInfo
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.OnlineMusicRepository
import com.pelnotra.app.player.MusicPlayerController
import com.pelnotra.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every method below reads these properties. Reading a lateinit property before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var repository: MusicRepository
    private lateinit var onlineRepository: OnlineMusicRepository
    private lateinit var playerController: MusicPlayerController
    private lateinit var appPreferences: AppPreferences
    lateinit var analyticsManager: AnalyticsManager
        private set
    lateinit var currentUser: StateFlow<UserInfo?>
        private set

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    private val _albums = MutableStateFlow<List<Album>>(emptyList())
    val albums: StateFlow<List<Album>> = _albums.asStateFlow()
    private val _artists = MutableStateFlow<List<Artist>>(emptyList())
    val artists: StateFlow<List<Artist>> = _artists.asStateFlow()
    private val _searchQuery = MutableStateFlow("")
    private val _searchResults = MutableStateFlow<List<Song>>(emptyList())
    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    
    // 在线搜索相关状态
    private val _onlineSearchQuery = MutableStateFlow("")
    private val _onlineSearchResults = MutableStateFlow<List<OnlineSong>>(emptyList())
    private val _selectedPlatform = MutableStateFlow(MusicPlatform.NETEASE)
    private val _isOnlineSearching = MutableStateFlow(false)
    private val _isLoadingMore = MutableStateFlow(false)
    private val _hasMoreResults = MutableStateFlow(false)
    private var currentSearchPage = 1
    private val _onlineError = MutableStateFlow<String?>(null)
    private val _useAggregateSearch = MutableStateFlow(false) // 聚合搜索开关

    fun loadAlbumsAndArtists() {
        viewModelScope.launch {
            // Artists are fetched only after albums have been fetched.
            _albums.value = repository.getAlbums()
            _artists.value = repository.getArtists()
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
        // A blank query clears old results, but a non-blank query does not start a search here.
        if (query.isBlank()) {
            _searchResults.value = emptyList()
        }
    }

    fun playSong(song: Song, playlist: List<Song>? = null) {
        // With no playlist given, the whole local song list becomes the play queue.
        val queue = playlist ?: _songs.value
        playerController.playSong(song, queue)
        // 记录播放事件
        val userId = currentUser.value?.id
        analyticsManager.trackSongPlay(userId, song.title, song.artist, isOnline = false)
    }

    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        // Only the enum ordinal is stored, so reordering ThemeMode entries changes which mode a
        // saved index restores.
        appPreferences.setThemeModeIndex(mode.ordinal)
    }

    fun setWebDavEnabled(enabled: Boolean) {
        appPreferences.setWebDavEnabled(enabled)
    }

    fun setNavigationMode(mode: String) {
        appPreferences.setNavigationMode(mode)
    }

    fun setSearchTabEnabled(enabled: Boolean) {
        appPreferences.setSearchTabEnabled(enabled)
    }

    fun setBottomNavOrder(order: List<String>) {
        appPreferences.setBottomNavOrder(order)
    }

    fun setLyricsAlignment(alignment: String) {
        appPreferences.setLyricsAlignment(alignment)
    }

    fun setLyricsBlurEnabled(enabled: Boolean) {
        appPreferences.setLyricsBlurEnabled(enabled)
    }

    fun setLyricsFontSize(size: Int) {
        appPreferences.setLyricsFontSize(size)
    }

    fun setLyricsLineSpacing(spacing: Int) {
        appPreferences.setLyricsLineSpacing(spacing)
    }

    // 在线搜索方法
    fun setOnlineSearchQuery(query: String) {
        _onlineSearchQuery.value = query
        // A blank query clears the results, and loadMoreSearchResults then returns early because
        // of the blank check.
        if (query.isBlank()) {
            _onlineSearchResults.value = emptyList()
        }
    }

    fun setSelectedPlatform(platform: MusicPlatform) {
        _selectedPlatform.value = platform
        // 切换平台时重新搜索
        if (_onlineSearchQuery.value.isNotBlank()) {
            searchOnline()
        }
        // 切换平台时重新加载排行榜
        loadTopLists()
    }

    fun setUseAggregateSearch(use: Boolean) {
        _useAggregateSearch.value = use
    }

    fun searchOnline() {
        val query = _onlineSearchQuery.value
        if (query.isBlank()) return

        viewModelScope.launch {
            _isOnlineSearching.value = true
            _onlineError.value = null
            // Restarting at page 1 means a later loadMoreSearchResults asks for page 2.
            currentSearchPage = 1
            
            if (_useAggregateSearch.value) {
                // 使用聚合搜索（所有平台）
                val result = onlineRepository.aggregateSearch(query)
                if (result.isSuccess) {
                    val songs = result.getOrThrow()
                    _onlineSearchResults.value = songs
                    // Setting this to false also makes loadMoreSearchResults return at once.
                    _hasMoreResults.value = false // 聚合搜索不支持分页
                    // 记录搜索事件
                    analyticsManager.trackSearch(currentUser.value?.id, query, "aggregate", songs.size)
                } else {
                    // This fallback message is used when the failure carries no message.
                    _onlineError.value = result.exceptionOrNull()?.message ?: "搜索失败"
                    _onlineSearchResults.value = emptyList()
                    _hasMoreResults.value = false
                }
            } else {
                // 使用单个平台搜索
                val result = onlineRepository.search(query, _selectedPlatform.value, page = 1)
                if (result.isSuccess) {
                    val searchResult = result.getOrThrow()
                    _onlineSearchResults.value = searchResult.songs
                    _hasMoreResults.value = searchResult.hasMore
                    // 记录搜索事件
                    analyticsManager.trackSearch(currentUser.value?.id, query, _selectedPlatform.value.name, searchResult.songs.size)
                } else {
                    _onlineError.value = result.exceptionOrNull()?.message ?: "搜索失败"
                    _onlineSearchResults.value = emptyList()
                    _hasMoreResults.value = false
                }
            }
            
            _isOnlineSearching.value = false
        }
    }

    fun loadMoreSearchResults() {
        val query = _onlineSearchQuery.value
        // Loading more is refused on a blank query, while a page is already loading, when the last
        // page reported no more results, or in aggregate mode, which has no paging. The in-flight
        // flag stops two calls from fetching the same page twice.
        if (query.isBlank() || _isLoadingMore.value || !_hasMoreResults.value || _useAggregateSearch.value) return

        viewModelScope.launch {
            _isLoadingMore.value = true
            
            val nextPage = currentSearchPage + 1
            val result = onlineRepository.search(query, _selectedPlatform.value, page = nextPage)
            if (result.isSuccess) {
                val searchResult = result.getOrThrow()
                // The page counter moves only on success. If page 3 fails, the next call asks for
                // page 3 again instead of skipping it.
                currentSearchPage = nextPage
                // New songs are appended after the ones already shown, so the list keeps growing
                // across pages.
                _onlineSearchResults.value = _onlineSearchResults.value + searchResult.songs
                _hasMoreResults.value = searchResult.hasMore
            } else {
                _onlineError.value = result.exceptionOrNull()?.message ?: "加载更多失败"
            }
            
            _isLoadingMore.value = false
        }
    }
    
    // 聚合搜索方法（从所有平台搜索）
    fun aggregateSearchOnline() {
        val query = _onlineSearchQuery.value
        if (query.isBlank()) return

        viewModelScope.launch {
            _isOnlineSearching.value = true
            _onlineError.value = null
            
            val result = onlineRepository.aggregateSearch(query)
            if (result.isSuccess) {
                _onlineSearchResults.value = result.getOrThrow()
            } else {
                _onlineError.value = result.exceptionOrNull()?.message ?: "搜索失败"
                _onlineSearchResults.value = emptyList()
            }
            
            _isOnlineSearching.value = false
        }
    }
}
