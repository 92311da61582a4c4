package com.pelnotra.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pelnotra.app.MusicPlayerApp
import com.pelnotra.app.data.api.Announcement
import com.pelnotra.app.data.api.Message
import com.pelnotra.app.data.api.Poll
import com.pelnotra.app.data.api.SyncStatus
import com.pelnotra.app.data.api.TopListItem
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
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.OnlineMusicRepository
import com.pelnotra.app.data.repository.PlaylistRepository
import com.pelnotra.app.data.webdav.WebDavRepository
import com.pelnotra.app.ui.theme.ThemeMode
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Backing state of the view model: repositories, managers, preferences and the state flows
// that it exposes for songs, lyrics, online music, WebDAV, Navidrome, playlists and account data.
@OptIn(ExperimentalCoroutinesApi::class)
class MusicViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MusicRepository(application)
    private val onlineRepository = OnlineMusicRepository(application)
    /**
     * Each of these casts throws ClassCastException unless the application instance is
     * MusicPlayerApp, so this view model works only under that application class.
     */
    private val playlistRepository = PlaylistRepository(
        onlineMusicDao = (application as MusicPlayerApp).database.onlineMusicDao(),
        localPlaylistDao = (application as MusicPlayerApp).database.localPlaylistDao(),
        songDao = (application as MusicPlayerApp).database.songDao()
    )
    private val webDavRepository = WebDavRepository(
        webDavDao = (application as MusicPlayerApp).database.webDavDao(),
        webDavSongDao = (application as MusicPlayerApp).database.webDavSongDao()
    )
    private val navidromeRepository = NavidromeRepository(
        navidromeConfigDao = (application as MusicPlayerApp).database.navidromeConfigDao()
    )
    /**
     * Lyric offsets have their own DAO and do not go through the repositories above.
     */
    private val lyricOffsetDao = (application as MusicPlayerApp).database.lyricOffsetDao()
    private val playerController = (application as MusicPlayerApp).musicPlayerController
    private val appPreferences = AppPreferences(application)

    private val appConfigManager = (application as MusicPlayerApp).appConfigManager
    /**
     * Preferences and config values are exposed as the same objects the preference and config
     * managers hold, not mirrored into local flows, so changes made there reach the UI without any
     * copying here.
     */
    val scanFolders = appPreferences.scanFolders
    val apiBaseUrl = appConfigManager.apiBaseUrl
    val onlineEnabled = appConfigManager.onlineEnabled
    val downloadDir = appPreferences.downloadDir
    val webDavEnabled = appConfigManager.webDavEnabled
    val navigationMode = appPreferences.navigationMode
    val searchTabEnabled = appPreferences.searchTabEnabled
    val bottomNavOrder = appPreferences.bottomNavOrder
    val lyricsAlignment = appPreferences.lyricsAlignment
    val lyricsBlurEnabled = appPreferences.lyricsBlurEnabled
    val lyricsFontSize = appPreferences.lyricsFontSize
    val lyricsLineSpacing = appPreferences.lyricsLineSpacing
    private val downloadManager = (application as MusicPlayerApp).downloadManager
    val downloadQueue = downloadManager.queue
    val currentDownload = downloadManager.currentDownload
    private val equalizerManager = (application as MusicPlayerApp).equalizerManager
    private val updateManager = (application as MusicPlayerApp).updateManager
    
    /**
     * Null means no update is known; it stays null until a newer version is set.
     */
    private val _updateAvailable = MutableStateFlow<VersionInfo?>(null)
    val updateAvailable: StateFlow<VersionInfo?> = _updateAvailable
    
    /**
     * Empty until the running version is filled in.
     */
    private val _currentVersion = MutableStateFlow("")
    val currentVersion: StateFlow<String> = _currentVersion
    private val analyticsManager = (application as MusicPlayerApp).analyticsManager
    private val accountRepository = (application as MusicPlayerApp).accountRepository

    val currentUser = accountRepository.currentUser
    val isLoggedIn = accountRepository.isLoggedIn
    val totalListenTime = accountRepository.totalListenTime
    val songsPlayed = accountRepository.songsPlayed
    val launchCount = accountRepository.launchCount

    private val _accountLoading = MutableStateFlow(false)
    val accountLoading: StateFlow<Boolean> = _accountLoading
    private val _accountError = MutableStateFlow("")
    val accountError: StateFlow<String> = _accountError
    private val _syncStatus = MutableStateFlow(SyncStatus())
    val syncStatus: StateFlow<SyncStatus> = _syncStatus

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs

    private val _albums = MutableStateFlow<List<Album>>(emptyList())
    val albums: StateFlow<List<Album>> = _albums

    private val _artists = MutableStateFlow<List<Artist>>(emptyList())
    val artists: StateFlow<List<Artist>> = _artists

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    private val _searchResults = MutableStateFlow<List<Song>>(emptyList())
    val searchResults: StateFlow<List<Song>> = _searchResults

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning

    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode

    private val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    val lyrics: StateFlow<List<LyricLine>> = _lyrics

    /**
     * -1 stands for no current lyric line, which is the only valid value while the lyrics list is
     * empty.
     */
    private val _currentLyricIndex = MutableStateFlow(-1)
    val currentLyricIndex: StateFlow<Int> = _currentLyricIndex

    /**
     * Starts at 0, meaning lyrics are shown with no shift from their own timestamps.
     */
    private val _lyricOffset = MutableStateFlow(0L)
    val lyricOffset: StateFlow<Long> = _lyricOffset

    private val _floatingLyricsEnabled = MutableStateFlow(false)
    val floatingLyricsEnabled: StateFlow<Boolean> = _floatingLyricsEnabled

    private val _activePoll = MutableStateFlow<Poll?>(null)
    val activePoll: StateFlow<Poll?> = _activePoll
    private val _isPollSubmitting = MutableStateFlow(false)
    val isPollSubmitting: StateFlow<Boolean> = _isPollSubmitting

    private val _onlineSearchQuery = MutableStateFlow("")
    val onlineSearchQuery: StateFlow<String> = _onlineSearchQuery

    private val _onlineSearchResults = MutableStateFlow<List<OnlineSong>>(emptyList())
    val onlineSearchResults: StateFlow<List<OnlineSong>> = _onlineSearchResults

    /**
     * Online search starts on this platform until another one is selected.
     */
    private val _selectedPlatform = MutableStateFlow(MusicPlatform.NETEASE)
    val selectedPlatform: StateFlow<MusicPlatform> = _selectedPlatform

    private val _isOnlineSearching = MutableStateFlow(false)
    val isOnlineSearching: StateFlow<Boolean> = _isOnlineSearching
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore
    /**
     * False until a search reports further pages, so the UI offers no "load more" before the first
     * result.
     */
    private val _hasMoreResults = MutableStateFlow(false)
    val hasMoreResults: StateFlow<Boolean> = _hasMoreResults
    /**
     * Page counter for online search, starting at 1. It is a plain field, not a flow, so the UI
     * reads paging state only through isLoadingMore and hasMoreResults.
     */
    private var currentSearchPage = 1

    private val _onlineError = MutableStateFlow("")
    val onlineError: StateFlow<String> = _onlineError

    private val _topLists = MutableStateFlow<List<TopListItem>>(emptyList())
    val topLists: StateFlow<List<TopListItem>> = _topLists
    private val _topListSongs = MutableStateFlow<List<OnlineSong>>(emptyList())
    val topListSongs: StateFlow<List<OnlineSong>> = _topListSongs
    private val _isLoadingTopList = MutableStateFlow(false)
    val isLoadingTopList: StateFlow<Boolean> = _isLoadingTopList
    /**
     * Off by default, so searches go to the selected platform alone.
     */
    private val _useAggregateSearch = MutableStateFlow(false)
    val useAggregateSearch: StateFlow<Boolean> = _useAggregateSearch

    private val _latestAnnouncement = MutableStateFlow<Announcement?>(null)
    val latestAnnouncement: StateFlow<Announcement?> = _latestAnnouncement
    private val _allAnnouncements = MutableStateFlow<List<Announcement>>(emptyList())
    val allAnnouncements: StateFlow<List<Announcement>> = _allAnnouncements
    private val _isLoadingAnnouncements = MutableStateFlow(false)
    val isLoadingAnnouncements: StateFlow<Boolean> = _isLoadingAnnouncements

    private val _inbox = MutableStateFlow<List<Message>>(emptyList())
    val inbox: StateFlow<List<Message>> = _inbox
    private val _outbox = MutableStateFlow<List<Message>>(emptyList())
    val outbox: StateFlow<List<Message>> = _outbox
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount
    private val _isLoadingMessages = MutableStateFlow(false)
    val isLoadingMessages: StateFlow<Boolean> = _isLoadingMessages

    private val _webDavConfigs = MutableStateFlow<List<WebDavConfig>>(emptyList())
    val webDavConfigs: StateFlow<List<WebDavConfig>> = _webDavConfigs
    private val _webDavLoading = MutableStateFlow(false)
    val webDavLoading: StateFlow<Boolean> = _webDavLoading
    private val _webDavScanning = MutableStateFlow(false)
    val webDavScanning: StateFlow<Boolean> = _webDavScanning
    private val _webDavError = MutableStateFlow("")
    val webDavError: StateFlow<String> = _webDavError
    private val _webDavTesting = MutableStateFlow(false)
    val webDavTesting: StateFlow<Boolean> = _webDavTesting
    /**
     * The exposed type admits null, but this flow is non-null and starts at false. Collectors only
     * ever get true or false, unlike the Navidrome test result below.
     */
    private val _webDavTestResult = MutableStateFlow(false)
    val webDavTestResult: StateFlow<Boolean?> = _webDavTestResult

    private val _webDavCurrentPath = MutableStateFlow("")
    val webDavCurrentPath: StateFlow<String> = _webDavCurrentPath
    private val _webDavItems = MutableStateFlow<List<WebDavItem>>(emptyList())
    val webDavItems: StateFlow<List<WebDavItem>> = _webDavItems
    private val _webDavSongs = MutableStateFlow<List<WebDavSong>>(emptyList())
    val webDavSongs: StateFlow<List<WebDavSong>> = _webDavSongs
    /**
     * The player controller owns this flow, so the current WebDAV song is not held twice.
     */
    val currentPlayingWebDavSong = playerController.currentPlayingWebDavSong

    /**
     * The repository supplies this flow directly. It has no mutable backing field here, so configs
     * change only through the repository.
     */
    val navidromeConfigs = navidromeRepository.getAllConfigs()
    private val _navidromeLoading = MutableStateFlow(false)
    val navidromeLoading: StateFlow<Boolean> = _navidromeLoading
    private val _navidromeError = MutableStateFlow("")
    val navidromeError: StateFlow<String> = _navidromeError
    /**
     * Null means no connection test has run; true or false is the result of the last test.
     */
    private val _navidromeTestResult = MutableStateFlow<Boolean?>(null)
    val navidromeTestResult: StateFlow<Boolean?> = _navidromeTestResult
    private val _navidromeTestLoading = MutableStateFlow(false)
    val navidromeTestLoading: StateFlow<Boolean> = _navidromeTestLoading

    private val _currentNavidromeConfig = MutableStateFlow<NavidromeConfig?>(null)
    val currentNavidromeConfig: StateFlow<NavidromeConfig?> = _currentNavidromeConfig
    /**
     * Album and Artist are imported from the entity package, so the Navidrome types with the same
     * simple names must be written out in full.
     */
    private val _navidromeArtists = MutableStateFlow<List<com.pelnotra.app.data.navidrome.Artist>>(emptyList())
    val navidromeArtists: StateFlow<List<com.pelnotra.app.data.navidrome.Artist>> = _navidromeArtists
    private val _navidromeAlbums = MutableStateFlow<List<com.pelnotra.app.data.navidrome.Album>>(emptyList())
    val navidromeAlbums: StateFlow<List<com.pelnotra.app.data.navidrome.Album>> = _navidromeAlbums
    private val _navidromeRandomSongs = MutableStateFlow<List<NavidromeSong>>(emptyList())
    val navidromeRandomSongs: StateFlow<List<NavidromeSong>> = _navidromeRandomSongs
    private val _navidromeAlbumSongs = MutableStateFlow<List<NavidromeSong>>(emptyList())
    val navidromeAlbumSongs: StateFlow<List<NavidromeSong>> = _navidromeAlbumSongs
    private val _currentNavidromeSong = MutableStateFlow<NavidromeSong?>(null)
    val currentNavidromeSong: StateFlow<NavidromeSong?> = _currentNavidromeSong

    val playbackQuality = appPreferences.playbackQuality
    val floatingLyricsDoubleLine = appPreferences.floatingLyricsDoubleLine
    val floatingLyricsFontSize = appPreferences.floatingLyricsFontSize
    val floatingLyricsTextColor = appPreferences.floatingLyricsTextColor
    val floatingLyricsBgColor = appPreferences.floatingLyricsBgColor
    val floatingLyricsLocked = appPreferences.floatingLyricsLocked

    /**
     * Playlists stay private and come straight from the player controller, which keeps one shared
     * copy for playback and display.
     */
    private val allPlaylists = playerController.allPlaylists
    private val localPlaylists = playerController.localPlaylists
    private val onlinePlaylists = playerController.onlinePlaylists

    private val _importingPlaylist = MutableStateFlow(false)
    val importingPlaylist: StateFlow<Boolean> = _importingPlaylist
    /**
     * Import and export use separate flags, so an import and an export can each show their own
     * progress.
     */
    private val _importError = MutableStateFlow("")
    val importError: StateFlow<String> = _importError
    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting
    private val _isImportingDesktop = MutableStateFlow(false)
    val isImportingDesktop: StateFlow<Boolean> = _isImportingDesktop
    private val _exportImportMessage = MutableStateFlow("")
    val exportImportMessage: StateFlow<String> = _exportImportMessage
    private val _forgotPasswordLoading = MutableStateFlow(false)
    val forgotPasswordLoading: StateFlow<Boolean> = _forgotPasswordLoading
    private val _forgotPasswordMessage = MutableStateFlow("")
    val forgotPasswordMessage: StateFlow<String> = _forgotPasswordMessage

}
