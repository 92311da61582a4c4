package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotra.app.MusicPlayerApp
import com.pelnotra.app.data.analytics.AnalyticsManager
import com.pelnotra.app.data.api.Announcement
import com.pelnotra.app.data.api.ApiClient
import com.pelnotra.app.data.api.Message
import com.pelnotra.app.data.api.Poll
import com.pelnotra.app.data.api.SyncStatus
import com.pelnotra.app.data.api.TopListItem
import com.pelnotra.app.data.api.UserInfo
import com.pelnotra.app.data.config.AppConfigManager
import com.pelnotra.app.data.download.DownloadManager
import com.pelnotra.app.data.download.DownloadTask
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.data.navidrome.NavidromeRepository
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.OnlineMusicRepository
import com.pelnotra.app.data.repository.PlaylistRepository
import com.pelnotra.app.data.update.UpdateManager
import com.pelnotra.app.data.update.VersionInfo
import com.pelnotra.app.data.entity.WebDavItem
import com.pelnotra.app.data.webdav.WebDavRepository
import com.pelnotra.app.player.MusicPlayerController
import com.pelnotra.app.player.equalizer.EqualizerManager
import com.pelnotra.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

/**
 * Holds the UI state for the local library, online search, WebDAV, Navidrome, account, messages
 * and settings. It also runs the background loops and observers started in init for the
 * ViewModel's lifetime.
 */
@Suppress("LargeClass")
class MusicViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each repository casts the application to MusicPlayerApp and takes its DAO from the shared
     * database. Any other Application subclass throws ClassCastException at construction.
     */
    private val repository = MusicRepository(application, (application as MusicPlayerApp).database.songDao())
    private val onlineRepository = OnlineMusicRepository()
    private val playlistRepository = PlaylistRepository((application as MusicPlayerApp).database.playlistDao())
    private val webDavRepository = WebDavRepository((application as MusicPlayerApp).database.webDavDao())
    private val navidromeRepository = NavidromeRepository((application as MusicPlayerApp).database.navidromeDao())
    private val lyricOffsetDao = (application as MusicPlayerApp).database.lyricOffsetDao()
    private val playerController = MusicPlayerController(application)
    private val appPreferences = AppPreferences(application)
    private val appConfigManager = AppConfigManager()
    
    val scanFolders: StateFlow<Set<String>> = appPreferences.scanFolders
    val apiBaseUrl: StateFlow<String> = appPreferences.apiBaseUrl
    val onlineEnabled: StateFlow<Boolean> = appPreferences.onlineEnabled
    val downloadDir: StateFlow<String?> = appPreferences.downloadDir
    val webDavEnabled: StateFlow<Boolean> = appPreferences.webDavEnabled
    val navigationMode: StateFlow<String> = appPreferences.navigationMode
    val searchTabEnabled: StateFlow<Boolean> = appPreferences.searchTabEnabled
    val bottomNavOrder: StateFlow<List<String>> = appPreferences.bottomNavOrder
    val lyricsAlignment: StateFlow<String> = appPreferences.lyricsAlignment
    val lyricsBlurEnabled: StateFlow<Boolean> = appPreferences.lyricsBlurEnabled
    val lyricsFontSize: StateFlow<Int> = appPreferences.lyricsFontSize
    val lyricsLineSpacing: StateFlow<Int> = appPreferences.lyricsLineSpacing

    private val downloadManager = DownloadManager(application)
    val downloadQueue: StateFlow<List<DownloadTask>> = downloadManager.downloadQueue
    val currentDownload: StateFlow<DownloadTask?> = downloadManager.currentDownload
    private val equalizerManager = EqualizerManager(application)
    private val updateManager = UpdateManager(application)

    private val _updateAvailable = MutableStateFlow<VersionInfo?>(null)
    val updateAvailable: StateFlow<VersionInfo?> = _updateAvailable.asStateFlow()

    private val _currentVersion = MutableStateFlow("")
    val currentVersion: StateFlow<String> = _currentVersion.asStateFlow()

    private val analyticsManager = AnalyticsManager(application)
    private val accountRepository = AccountRepository(application)

    val currentUser: StateFlow<UserInfo?> = accountRepository.currentUser
    val isLoggedIn: StateFlow<Boolean> = accountRepository.isLoggedIn
    val totalListenTime: StateFlow<Long> = accountRepository.totalListenTime
    val songsPlayed: StateFlow<Int> = accountRepository.songsPlayed
    val launchCount: StateFlow<Int> = accountRepository.launchCount

    private val _accountLoading = MutableStateFlow(false)
    val accountLoading: StateFlow<Boolean> = _accountLoading.asStateFlow()

    private val _accountError = MutableStateFlow<String?>(null)
    val accountError: StateFlow<String?> = _accountError.asStateFlow()

    private val _syncStatus = MutableStateFlow<SyncStatus?>(null)
    val syncStatus: StateFlow<SyncStatus?> = _syncStatus.asStateFlow()

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    private val _albums = MutableStateFlow<List<Album>>(emptyList())
    val albums: StateFlow<List<Album>> = _albums.asStateFlow()

    private val _artists = MutableStateFlow<List<Artist>>(emptyList())
    val artists: StateFlow<List<Artist>> = _artists.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Song>>(emptyList())
    val searchResults: StateFlow<List<Song>> = _searchResults.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /**
     * Indexes ThemeMode.entries by the stored index; an index outside the enum's range throws
     * during construction.
     */
    private val _themeMode = MutableStateFlow(ThemeMode.entries[appPreferences.themeModeIndex.value])
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    val lyrics: StateFlow<List<LyricLine>> = _lyrics.asStateFlow()

    /**
     * -1 means no lyric line is current, before lyrics load or before the first timed line.
     */
    private val _currentLyricIndex = MutableStateFlow(-1)
    val currentLyricIndex: StateFlow<Int> = _currentLyricIndex.asStateFlow()

    private val _lyricOffset = MutableStateFlow(0L)
    val lyricOffset: StateFlow<Long> = _lyricOffset.asStateFlow()

    /**
     * Seeded from the stored preference. The overlay permission is not consulted here.
     */
    private val _floatingLyricsEnabled = MutableStateFlow(appPreferences.floatingLyricsEnabled.value)
    val floatingLyricsEnabled: StateFlow<Boolean> = _floatingLyricsEnabled.asStateFlow()

    private val _activePoll = MutableStateFlow<Poll?>(null)
    val activePoll: StateFlow<Poll?> = _activePoll.asStateFlow()

    private val _isPollSubmitting = MutableStateFlow(false)
    val isPollSubmitting: StateFlow<Boolean> = _isPollSubmitting.asStateFlow()

    private val _onlineSearchQuery = MutableStateFlow("")
    val onlineSearchQuery: StateFlow<String> = _onlineSearchQuery.asStateFlow()

    private val _onlineSearchResults = MutableStateFlow<List<OnlineSong>>(emptyList())
    val onlineSearchResults: StateFlow<List<OnlineSong>> = _onlineSearchResults.asStateFlow()

    /**
     * Online search and top lists start on NETEASE until another platform is selected.
     */
    private val _selectedPlatform = MutableStateFlow(MusicPlatform.NETEASE)
    val selectedPlatform: StateFlow<MusicPlatform> = _selectedPlatform.asStateFlow()

    private val _isOnlineSearching = MutableStateFlow(false)
    val isOnlineSearching: StateFlow<Boolean> = _isOnlineSearching.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMoreResults = MutableStateFlow(false)
    val hasMoreResults: StateFlow<Boolean> = _hasMoreResults.asStateFlow()

    /**
     * Paging for online search starts at page 1.
     */
    private var currentSearchPage = 1

    private val _onlineError = MutableStateFlow<String?>(null)
    val onlineError: StateFlow<String?> = _onlineError.asStateFlow()

    private val _topLists = MutableStateFlow<List<TopListItem>>(emptyList())
    val topLists: StateFlow<List<TopListItem>> = _topLists.asStateFlow()

    private val _topListSongs = MutableStateFlow<List<OnlineSong>>(emptyList())
    val topListSongs: StateFlow<List<OnlineSong>> = _topListSongs.asStateFlow()

    private val _isLoadingTopList = MutableStateFlow(false)
    val isLoadingTopList: StateFlow<Boolean> = _isLoadingTopList.asStateFlow()

    // 聚合搜索开关
    private val _useAggregateSearch = MutableStateFlow(false)
    val useAggregateSearch: StateFlow<Boolean> = _useAggregateSearch.asStateFlow()

    // 公告相关状态
    private val _latestAnnouncement = MutableStateFlow<Announcement?>(null)
    val latestAnnouncement: StateFlow<Announcement?> = _latestAnnouncement.asStateFlow()

    private val _allAnnouncements = MutableStateFlow<List<Announcement>>(emptyList())
    val allAnnouncements: StateFlow<List<Announcement>> = _allAnnouncements.asStateFlow()

    private val _isLoadingAnnouncements = MutableStateFlow(false)
    val isLoadingAnnouncements: StateFlow<Boolean> = _isLoadingAnnouncements.asStateFlow()

    // 消息相关状态
    private val _inbox = MutableStateFlow<List<Message>>(emptyList())
    val inbox: StateFlow<List<Message>> = _inbox.asStateFlow()

    private val _outbox = MutableStateFlow<List<Message>>(emptyList())
    val outbox: StateFlow<List<Message>> = _outbox.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    private val _isLoadingMessages = MutableStateFlow(false)
    val isLoadingMessages: StateFlow<Boolean> = _isLoadingMessages.asStateFlow()

    // WebDAV 相关状态
    private val _webDavConfigs = MutableStateFlow<List<WebDavConfig>>(emptyList())
    val webDavConfigs: StateFlow<List<WebDavConfig>> = _webDavConfigs.asStateFlow()

    private val _webDavLoading = MutableStateFlow(false)
    val webDavLoading: StateFlow<Boolean> = _webDavLoading.asStateFlow()

    private val _webDavScanning = MutableStateFlow(false)
    val webDavScanning: StateFlow<Boolean> = _webDavScanning.asStateFlow()

    private val _webDavError = MutableStateFlow<String?>(null)
    val webDavError: StateFlow<String?> = _webDavError.asStateFlow()

    private val _webDavTesting = MutableStateFlow(false)
    val webDavTesting: StateFlow<Boolean> = _webDavTesting.asStateFlow()

    private val _webDavTestResult = MutableStateFlow<String?>(null)
    val webDavTestResult: StateFlow<String?> = _webDavTestResult.asStateFlow()

    /**
     * WebDAV browsing starts at the root path.
     */
    private val _webDavCurrentPath = MutableStateFlow("/")
    val webDavCurrentPath: StateFlow<String> = _webDavCurrentPath.asStateFlow()

    private val _webDavItems = MutableStateFlow<List<WebDavItem>>(emptyList())
    val webDavItems: StateFlow<List<WebDavItem>> = _webDavItems.asStateFlow()

    private val _webDavSongs = MutableStateFlow<List<WebDavSong>>(emptyList())
    val webDavSongs: StateFlow<List<WebDavSong>> = _webDavSongs.asStateFlow()

    /**
     * Exposed straight from the player controller, so it reflects whatever the controller
     * publishes.
     */
    val currentPlayingWebDavSong = playerController.currentWebDavSong

    // Navidrome 相关状态
    val navidromeConfigs: Flow<List<NavidromeConfig>> = navidromeRepository.allConfigs

    private val _navidromeLoading = MutableStateFlow(false)
    val navidromeLoading: StateFlow<Boolean> = _navidromeLoading.asStateFlow()

    private val _navidromeError = MutableStateFlow<String?>(null)
    val navidromeError: StateFlow<String?> = _navidromeError.asStateFlow()

    private val _navidromeTestResult = MutableStateFlow<String?>(null)
    val navidromeTestResult: StateFlow<String?> = _navidromeTestResult.asStateFlow()

    private val _navidromeTestLoading = MutableStateFlow(false)
    val navidromeTestLoading: StateFlow<Boolean> = _navidromeTestLoading.asStateFlow()

    private val _currentNavidromeConfig = MutableStateFlow<NavidromeConfig?>(null)
    val currentNavidromeConfig: StateFlow<NavidromeConfig?> = _currentNavidromeConfig.asStateFlow()

    private val _navidromeArtists = MutableStateFlow<List<Artist>>(emptyList())
    val navidromeArtists: StateFlow<List<Artist>> = _navidromeArtists.asStateFlow()

    private val _navidromeAlbums = MutableStateFlow<List<Album>>(emptyList())
    val navidromeAlbums: StateFlow<List<Album>> = _navidromeAlbums.asStateFlow()

    private val _navidromeRandomSongs = MutableStateFlow<List<Song>>(emptyList())
    val navidromeRandomSongs: StateFlow<List<Song>> = _navidromeRandomSongs.asStateFlow()

    private val _navidromeAlbumSongs = MutableStateFlow<List<Song>>(emptyList())
    val navidromeAlbumSongs: StateFlow<List<Song>> = _navidromeAlbumSongs.asStateFlow()

    private val _currentNavidromeSong = MutableStateFlow<Song?>(null)
    val currentNavidromeSong: StateFlow<Song?> = _currentNavidromeSong.asStateFlow()

    init {
        // Read the installed version name
        val (versionName) = updateManager.getCurrentVersion()
        _currentVersion.value = versionName

        // Initialize player
        playerController.initialize()

        // Set up audio session listener for equalizer
        com.pelnotra.app.service.MusicPlaybackService.setAudioSessionListener { audioSessionId ->
            Log.d(TAG, "Audio session ID received: $audioSessionId")
            equalizerManager.initialize(audioSessionId)
        }

        // Connect API client to saved base URL
        ApiClient.updateBaseUrl(appPreferences.apiBaseUrl.value)
        refreshMusicApiBaseUrlFromServer()

        // Reads isLoggedIn synchronously, before the coroutine below restores the session. So an
        // analytics session starts here only if the login state is already true at construction.
        if (isLoggedIn.value) {
            analyticsManager.startSession(currentUser.value?.id)
        }

        // Keep the API client in sync with the configured base URL
        viewModelScope.launch {
            appPreferences.apiBaseUrl.collect { url ->
                ApiClient.updateBaseUrl(url)
            }
        }

        viewModelScope.launch {
            // Sync status loads only after a session is restored. Session validation is checked
            // independently, so it runs even when restoring fails.
            val sessionRestored = accountRepository.restoreSession()
            if (sessionRestored) {
                loadSyncStatus()
            }
            if (accountRepository.isSessionValidationPending()) {
                startSessionValidation()
            }
        }

        viewModelScope.launch {
            // Waits for 300 ms without typing before searching. A blank query emits nothing, so
            // searchResults keeps the last non-blank results. flatMapLatest cancels a repository
            // search still running when a newer query arrives.
            _searchQuery.debounce(300)
                .filter { query -> query.isNotBlank() }
                .flatMapLatest { query -> repository.search(query) }
                .collect { results ->
                    _searchResults.value = results
                }
        }

        // Update lyrics position periodically
        viewModelScope.launch {
            var lastSaveTime = 0L
            // Ticks every 250 ms for the life of the ViewModel. Each tick refreshes the position
            // and the lyric index. Because lastSaveTime starts at 0, the first tick that sees
            // playback saves at once. After that, saves happen only while playing and only once
            // more than 10 000 ms have passed. With a 250 ms tick that works out to roughly every
            // 10.25 s.
            while (true) {
                playerController.updatePosition()
                updateCurrentLyricIndex()

                val currentTime = System.currentTimeMillis()
                if (currentTime - lastSaveTime > 10000 && playerController.isPlaying.value) {
                    savePlayingState()
                    lastSaveTime = currentTime
                }

                kotlinx.coroutines.delay(250)
            }
        }

        // Observe current song changes for analytics
        viewModelScope.launch {
            var lastLocalSongId: String? = null
            // Compares ids as strings and updates lastLocalSongId on every change, including to
            // null. Replaying the same song after a stop therefore starts a new analytics sound.
            playerController.currentSong.collect { song ->
                val songId = if (song != null) song.id.toString() else null
                if (songId != lastLocalSongId) {
                    if (songId != null) {
                        // 新歌开始：优先结束上一首在线歌曲，再处理本地歌曲
                        val endedOnlineSong = analyticsManager.currentOnlineSong
                        // Ends an analytics sound only when analyticsManager still holds an online
                        // song, so switching between two local songs calls startSound without an
                        // endSound here.
                        if (endedOnlineSong != null) {
                            analyticsManager.endSound(playerController.currentPosition.value, true)
                        }
                        analyticsManager.startSound(
                            songId = songId,
                            songTitle = song?.title ?: "Unknown",
                            artistName = song?.artist ?: "Unknown Artist",
                            albumName = song?.album,
                            duration = song?.duration ?: 0L,
                            platform = "local",
                            startPosition = playerController.currentPosition.value
                        )
                    }
                    lastLocalSongId = songId
                }
            }
        }

        // Observe current online song changes for analytics
        viewModelScope.launch {
            var lastOnlineSongId: String? = null
            // Unlike the local observer, endSound runs before every new online song, whatever
            // source played before it. A change to null only resets lastOnlineSongId.
            playerController.currentOnlineSong.collect { song ->
                val songId = song?.id
                if (songId != lastOnlineSongId) {
                    if (song != null && songId != null) {
                        // 新歌开始：先结束上一首歌曲再启动新歌曲
                        analyticsManager.endSound(playerController.currentPosition.value, true)
                        analyticsManager.startSound(
                            songId = songId,
                            songTitle = song.name,
                            artistName = song.artist,
                            albumName = song.album,
                            duration = song.duration,
                            platform = song.platform.name.lowercase(),
                            startPosition = playerController.currentPosition.value
                        )
                    }
                    lastOnlineSongId = songId
                }
            }
        }

        // Observe current WebDAV song changes for analytics initialization
        viewModelScope.launch {
            var lastWebDavSongId: Long? = null
            // WebDAV songs only start an analytics sound; this observer never calls endSound.
            playerController.currentWebDavSong.collect { song ->
                val songId = song?.id
                Log.d(TAG, "Current WebDAV song ID: $songId")
                if (songId != lastWebDavSongId) {
                    if (song != null && songId != null) {
                        // Start sound when a WebDAV song begins playing
                        analyticsManager.startSound(
                            songId = songId.toString(),
                            songTitle = song.title ?: "Unknown",
                            artistName = song.artist ?: "Unknown Artist",
                            albumName = song.album,
                            duration = song.duration ?: 0L,
                            platform = "webdav",
                            startPosition = playerController.currentPosition.value
                        )
                    }
                    lastWebDavSongId = songId
                }
            }
        }

        // Observe playing state to save progress when playback stops
        viewModelScope.launch {
            var lastUpdateTime = System.currentTimeMillis()
            // A StateFlow hands its current value to a new collector, so a paused player at
            // construction saves the playing state right away. Every later switch to not-playing
            // saves again.
            playerController.isPlaying.collect { isPlaying ->
                if (!isPlaying) {
                    savePlayingState()
                }
                lastUpdateTime = System.currentTimeMillis()
            }
        }

        // Load all songs
        viewModelScope.launch {
            // Albums and artists are rebuilt from the full song list on every emission, so they
            // always match songs.
            repository.allSongs.collect { songList ->
                _songs.value = songList
                _albums.value = repository.getAlbumsFromSongs(songList)
                _artists.value = repository.getArtistsFromSongs(songList)
            }
        }

        // Observe WebDAV configs
        viewModelScope.launch {
            webDavRepository.allConfigs.collect { configs ->
                _webDavConfigs.value = configs
            }
        }

        // Check for updates on startup
        checkForUpdate()

        // Show floating lyrics if enabled
        if (appPreferences.floatingLyricsEnabled.value) {
            if (hasOverlayPermission()) {
                enableFloatingLyrics()
            }
        }

        // Load active poll
        loadActivePoll()

        // Load top lists
        loadTopLists()

        // Restore previous playing state after songs are loaded
        viewModelScope.launch {
            // Suspends until the library emits at least one song, so an empty library never
            // restores the previous playing state. The extra 500 ms delay then runs before
            // restorePlayingState.
            _songs.first { it.isNotEmpty() }
            // Wait a bit for songs to load, then restore playing state
            kotlinx.coroutines.delay(500)
            restorePlayingState()
        }
    }

    val playbackQuality: StateFlow<String> = appPreferences.playbackQuality
    val floatingLyricsDoubleLine = appPreferences.floatingLyricsDoubleLine
    val floatingLyricsFontSize = appPreferences.floatingLyricsFontSize
    val floatingLyricsTextColor = appPreferences.floatingLyricsTextColor
    val floatingLyricsBgColor = appPreferences.floatingLyricsBgColor
    val floatingLyricsLocked = appPreferences.floatingLyricsLocked

    val allPlaylists = playlistRepository.allPlaylists
    val localPlaylists = playlistRepository.localPlaylists
    val onlinePlaylists = playlistRepository.onlinePlaylists

    private val _importingPlaylist = MutableStateFlow(false)
    val importingPlaylist: StateFlow<Boolean> = _importingPlaylist.asStateFlow()

    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError.asStateFlow()

    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting.asStateFlow()

    private val _isImportingDesktop = MutableStateFlow(false)
    val isImportingDesktop: StateFlow<Boolean> = _isImportingDesktop.asStateFlow()

    private val _exportImportMessage = MutableStateFlow<String?>(null)
    val exportImportMessage: StateFlow<String?> = _exportImportMessage.asStateFlow()

    private val _forgotPasswordLoading = MutableStateFlow(false)
    val forgotPasswordLoading: StateFlow<Boolean> = _forgotPasswordLoading.asStateFlow()

    private val _forgotPasswordMessage = MutableStateFlow<String?>(null)
    val forgotPasswordMessage: StateFlow<String?> = _forgotPasswordMessage.asStateFlow()

    companion object {
        private const val TAG = "MusicViewModel"
    }
}
