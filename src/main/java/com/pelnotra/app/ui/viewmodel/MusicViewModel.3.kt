package com.pelnotra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.data.analytics.AnalyticsManager
import com.pelnotra.app.data.api.Announcement
import com.pelnotra.app.data.api.Message
import com.pelnotra.app.data.api.Poll
import com.pelnotra.app.data.api.SyncStatus
import com.pelnotra.app.data.api.TopListItem
import com.pelnotra.app.data.api.UserInfo
import com.pelnotra.app.data.download.DownloadManager
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.NavidromeSong
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.entity.WebDavItem
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.data.navidrome.NavidromeRepository
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.app.data.repository.PlaylistRepository
import com.pelnotra.app.data.update.UpdateCheckResult
import com.pelnotra.app.data.update.UpdateManager
import com.pelnotra.app.data.update.VersionInfo
import com.pelnotra.app.data.webdav.WebDavRepository
import com.pelnotra.app.player.MusicPlayerController
import com.pelnotra.app.player.equalizer.EqualizerManager
import com.pelnotra.app.ui.theme.ThemeMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    val playlistRepository = PlaylistRepository(application)
    /**
     * These two come from getInstance, while the other repositories and managers here are built
     * with a new constructor call for each ViewModel.
     */
    val webDavRepository = WebDavRepository.getInstance(application)
    val navidromeRepository = NavidromeRepository.getInstance(application)
    val playerController = MusicPlayerController(application)

    /**
     * Settings and library state are read straight from the repository flows. Changing them goes
     * through the repositories, not through this class.
     */
    val scanFolders: StateFlow<Set<String>> = playlistRepository.scanFolders
    
    // 在线音乐API配置
    val apiBaseUrl: StateFlow<String> = playlistRepository.apiBaseUrl
    val onlineEnabled: StateFlow<Boolean> = playlistRepository.onlineEnabled
    val downloadDir: StateFlow<String> = playlistRepository.downloadDir
    val webDavEnabled: StateFlow<Boolean> = playlistRepository.webDavEnabled
    
    // 导航和歌词配置
    val navigationMode: StateFlow<String> = playlistRepository.navigationMode
    val searchTabEnabled: StateFlow<Boolean> = playlistRepository.searchTabEnabled
    val bottomNavOrder: StateFlow<List<String>> = playlistRepository.bottomNavOrder
    val lyricsAlignment: StateFlow<String> = playlistRepository.lyricsAlignment
    val lyricsBlurEnabled: StateFlow<Boolean> = playlistRepository.lyricsBlurEnabled
    val lyricsFontSize: StateFlow<Int> = playlistRepository.lyricsFontSize
    val lyricsLineSpacing: StateFlow<Int> = playlistRepository.lyricsLineSpacing

    // Online music download manager
    val downloadManager = DownloadManager(application)
    val downloadQueue = downloadManager.downloadQueue
    val currentDownload = downloadManager.currentDownload
    
    // Equalizer manager
    val equalizerManager = EqualizerManager()

    // Update manager
    private val updateManager = UpdateManager(application)
    /**
     * Only this class writes the mutable flow. The UI gets the read-only StateFlow view below.
     */
    private val _updateAvailable = MutableStateFlow<VersionInfo?>(null)
    val updateAvailable: StateFlow<VersionInfo?> = _updateAvailable

    /**
     * Current app version
     */
    val currentVersion: StateFlow<String> = updateManager.currentVersion

    // Analytics and account
    val analyticsManager = AnalyticsManager(application)
    val accountRepository = AccountRepository(application)
    val currentUser: StateFlow<UserInfo?> = accountRepository.currentUser
    val isLoggedIn: StateFlow<Boolean> = accountRepository.isLoggedIn
    val totalListenTime: StateFlow<Long> = analyticsManager.totalListenTime
    val songsPlayed: StateFlow<Int> = analyticsManager.songsPlayed
    val launchCount: StateFlow<Int> = analyticsManager.launchCount
    val accountLoading: StateFlow<Boolean> = accountRepository.isLoading
    val accountError: StateFlow<String?> = accountRepository.error
    val syncStatus: StateFlow<SyncStatus> = accountRepository.syncStatus

    // Local library
    val songs: StateFlow<List<Song>> = playlistRepository.songs
    val albums: StateFlow<List<Album>> = playlistRepository.albums
    val artists: StateFlow<List<Artist>> = playlistRepository.artists
    val searchQuery: StateFlow<String> = playlistRepository.searchQuery
    val searchResults: StateFlow<List<Song>> = playlistRepository.searchResults
    val isScanning: StateFlow<Boolean> = playlistRepository.isScanning
    val themeMode: StateFlow<ThemeMode> = playlistRepository.themeMode

    // Lyrics
    val lyrics: StateFlow<List<LyricLine>> = playerController.lyrics
    /**
     * Index into lyrics, kept by the player controller. It is only meaningful against the lyrics
     * list from the same controller.
     */
    val currentLyricIndex: StateFlow<Int> = playerController.currentLyricIndex
    val lyricOffset: StateFlow<Long> = playerController.lyricOffset
    val floatingLyricsEnabled: StateFlow<Boolean> = playlistRepository.floatingLyricsEnabled

    // Polls
    val activePoll: StateFlow<Poll?> = accountRepository.activePoll
    val isPollSubmitting: StateFlow<Boolean> = accountRepository.isPollSubmitting

    // Online search
    val onlineSearchQuery: StateFlow<String> = playlistRepository.onlineSearchQuery
    val onlineSearchResults: StateFlow<List<OnlineSong>> = playlistRepository.onlineSearchResults
    val selectedPlatform: StateFlow<MusicPlatform> = playlistRepository.selectedPlatform
    val isOnlineSearching: StateFlow<Boolean> = playlistRepository.isOnlineSearching
    val isLoadingMore: StateFlow<Boolean> = playlistRepository.isLoadingMore
    val hasMoreResults: StateFlow<Boolean> = playlistRepository.hasMoreResults
    val onlineError: StateFlow<String?> = playlistRepository.onlineError
    val topLists: StateFlow<List<TopListItem>> = playlistRepository.topLists
    val topListSongs: StateFlow<List<OnlineSong>> = playlistRepository.topListSongs
    val isLoadingTopList: StateFlow<Boolean> = playlistRepository.isLoadingTopList
    val useAggregateSearch: StateFlow<Boolean> = playlistRepository.useAggregateSearch

    // Announcements and messages
    val latestAnnouncement: StateFlow<Announcement?> = accountRepository.latestAnnouncement
    val allAnnouncements: StateFlow<List<Announcement>> = accountRepository.allAnnouncements
    val isLoadingAnnouncements: StateFlow<Boolean> = accountRepository.isLoadingAnnouncements
    val inbox: StateFlow<List<Message>> = accountRepository.inbox
    val outbox: StateFlow<List<Message>> = accountRepository.outbox
    val unreadCount: StateFlow<Int> = accountRepository.unreadCount
    val isLoadingMessages: StateFlow<Boolean> = accountRepository.isLoadingMessages

    // WebDAV
    val webDavConfigs: StateFlow<List<WebDavConfig>> = webDavRepository.configs
    val webDavLoading: StateFlow<Boolean> = webDavRepository.isLoading
    val webDavScanning: StateFlow<Boolean> = webDavRepository.isScanning
    val webDavError: StateFlow<String?> = webDavRepository.error
    val webDavTesting: StateFlow<Boolean> = webDavRepository.isTesting
    val webDavTestResult: StateFlow<Boolean?> = webDavRepository.testResult
    val webDavCurrentPath: StateFlow<String> = webDavRepository.currentPath
    val webDavItems: StateFlow<List<WebDavItem>> = webDavRepository.items
    val webDavSongs: StateFlow<List<WebDavSong>> = webDavRepository.songs
    val currentPlayingWebDavSong: StateFlow<WebDavSong?> = webDavRepository.currentPlayingSong

    // Navidrome
    val navidromeConfigs: Flow<List<NavidromeConfig>> = navidromeRepository.getAllConfigs()
    val navidromeLoading: StateFlow<Boolean> = navidromeRepository.isLoading
    val navidromeError: StateFlow<String?> = navidromeRepository.error
    val navidromeTestResult: StateFlow<Boolean?> = navidromeRepository.testResult
    val navidromeTestLoading: StateFlow<Boolean> = navidromeRepository.testLoading
    val currentNavidromeConfig: StateFlow<NavidromeConfig?> = navidromeRepository.currentConfig
    /**
     * Fully qualified because the Album and Artist imports already refer to the entity types of
     * the local library.
     */
    val navidromeArtists: StateFlow<List<com.pelnotra.app.data.navidrome.Artist>> = navidromeRepository.artists
    val navidromeAlbums: StateFlow<List<com.pelnotra.app.data.navidrome.Album>> = navidromeRepository.albums
    val navidromeRandomSongs: StateFlow<List<NavidromeSong>> = navidromeRepository.randomSongs
    val navidromeAlbumSongs: StateFlow<List<NavidromeSong>> = navidromeRepository.albumSongs
    val currentNavidromeSong: StateFlow<NavidromeSong?> = navidromeRepository.currentSong

    /**
     * Kotlin runs property initializers and init blocks in source order. This block must stay
     * below updateManager and accountRepository, or both launches would see them uninitialized.
     * Both coroutines run in viewModelScope and stop when the ViewModel is cleared.
     */
    init {
        startSessionValidation()
        checkForUpdate()
    }

    /**
     * Check for app update
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            println("开始检查更新...")
            
            // The when covers every UpdateCheckResult case. Only UpdateAvailable writes
            // _updateAvailable. NoUpdate and Error leave whatever value was there, so they never
            // clear an update that was already found.
            when (val result = updateManager.checkForUpdate()) {
                is UpdateCheckResult.UpdateAvailable -> {
                    println("发现新版本: ${result.versionInfo.versionName}")
                    _updateAvailable.value = result.versionInfo
                }
                is UpdateCheckResult.NoUpdate -> {
                    println("已是最新版本: ${result.currentVersion}")
                }
                is UpdateCheckResult.Error -> {
                    println("检查更新失败: ${result.message}")
                }
            }
        }
    }

    /**
     * Dismiss update dialog
     */
    fun dismissUpdate() {
        // Clearing to null only hides the current result. A later checkForUpdate call that finds
        // an update sets it again.
        _updateAvailable.value = null
    }

    // Validates the session while a token exists, retrying with growing delays
    private fun startSessionValidation() {
        viewModelScope.launch {
            // Retry waits grow 5 s, 15 s, 60 s, then 300 s. From the fifth retry on, getOrElse
            // reuses the last entry, so it waits 300 s every time (attempt 5 → 300 s).
            val backoffDelays = listOf(5_000L, 15_000L, 60_000L, 300_000L)
            var attempt = 0
            // The token is checked again before each attempt. Logging out during a wait stops the
            // loop once that wait ends, with no further validateSession call.
            while (accountRepository.getToken() != null) {
                val result = accountRepository.validateSession()
                when (result) {
                    // Valid and Invalid both end validation for good. Only Retryable keeps the
                    // loop going.
                    AccountRepository.SessionValidationResult.Valid -> return@launch
                    AccountRepository.SessionValidationResult.Invalid -> return@launch
                    AccountRepository.SessionValidationResult.Retryable -> {
                        val delayMs = backoffDelays.getOrElse(attempt) { backoffDelays.last() }
                        // attempt only grows and is never reset. Once past the list it stays on
                        // 300 s until the token is gone or the scope is cancelled.
                        attempt++
                        delay(delayMs)
                    }
                }
            }
        }
    }
}
