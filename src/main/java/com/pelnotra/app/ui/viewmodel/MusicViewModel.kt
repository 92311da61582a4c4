/*
 * Acts as the single state holder the screens read and call. It builds its repositories from the
 * app's Room database, exposes preference and player values as read-only StateFlows, and keeps
 * private MutableStateFlows that only this class writes. The init block starts coroutines that
 * live as long as viewModelScope. One loop advances the playback position every 250 ms, picks the
 * current lyric line and saves playback state. Other observers react to the current local, online
 * and WebDAV song for analytics and lyrics, keep ApiClient on the saved base URL, and mirror the
 * song library. Most public actions follow one pattern: launch, set a loading flag and clear the
 * error, call a repository, publish the result or error text, then clear the flag. onCleared saves
 * the playing state and releases the player, equalizer, downloads and WebDAV cache.
 */
package com.pelnotra.app.ui.viewmodel

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pelnotra.app.MusicPlayerApp
import com.pelnotra.app.data.analytics.AnalyticsManager
import com.pelnotra.app.data.api.Announcement
import com.pelnotra.app.data.api.ApiClient
import com.pelnotra.app.data.api.DesktopBackupData
import com.pelnotra.app.data.api.LocalSongBackup
import com.pelnotra.app.data.api.Message
import com.pelnotra.app.data.api.Poll
import com.pelnotra.app.data.api.PollApi
import com.pelnotra.app.data.api.SongBackup
import com.pelnotra.app.data.api.SyncStatus
import com.pelnotra.app.data.api.TopListItem
import com.pelnotra.app.data.api.UserInfo
import com.pelnotra.app.data.api.WebDavConfigBackup
import com.pelnotra.app.data.config.AppConfigManager
import com.pelnotra.app.data.download.DownloadManager
import com.pelnotra.app.data.download.DownloadTask
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.LyricOffset
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.NavidromeSong
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.entity.WebDavItem
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.data.navidrome.NavidromeClient
import com.pelnotra.app.data.navidrome.NavidromeRepository
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.app.data.repository.MusicRepository
import com.pelnotra.app.data.repository.OnlineMusicRepository
import com.pelnotra.app.data.repository.PlaylistRepository
import com.pelnotra.app.data.update.UpdateCheckResult
import com.pelnotra.app.data.update.UpdateManager
import com.pelnotra.app.data.update.VersionInfo
import com.pelnotra.app.data.webdav.WebDavMetadataReader
import com.pelnotra.app.data.webdav.WebDavRepository
import com.pelnotra.app.player.MusicPlayerController
import com.pelnotra.app.player.equalizer.EqualizerManager
import com.pelnotra.app.service.FloatingLyricsService
import com.pelnotra.app.service.MusicPlaybackService
import com.pelnotra.app.ui.theme.ThemeMode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Backing state of the view model: repositories, managers, preferences and the state flows
// that it exposes for songs, lyrics, online music, WebDAV, Navidrome, playlists and account data.
/**
 * Holds the UI state for the local library, online search, WebDAV, Navidrome, account, messages
 * and settings. It also runs the background loops and observers started in init for the
 * ViewModel's lifetime.
 *
 * 音乐播放器 ViewModel
 * 整个应用的数据核心层
 * 管理：播放器状态、本地/在线歌曲、播放控制
 * 核心 ViewModel：负责播放列表管理、用户设置、WebDAV、在线音乐
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
@Suppress("LargeClass")
class MusicViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Application handed in must be a MusicPlayerApp, because each repository line casts it to
     * reach the shared database; the cast throws ClassCastException for any other Application.
     */
    internal val repository = MusicRepository(application, (application as MusicPlayerApp).database.songDao())
    private val onlineRepository = OnlineMusicRepository()
    private val playlistRepository = PlaylistRepository((application as MusicPlayerApp).database.playlistDao())
    private val webDavRepository = WebDavRepository((application as MusicPlayerApp).database.webDavDao())
    private val navidromeRepository = NavidromeRepository((application as MusicPlayerApp).database.navidromeDao())
    /**
     * The DAO is used directly rather than through a repository; loadLyricOffset,
     * adjustLyricOffset and resetLyricOffset read and write rows keyed by getCurrentSongKey().
     */
    private val lyricOffsetDao = (application as MusicPlayerApp).database.lyricOffsetDao()
    // ========== 播放器控制器 ==========
    val playerController = MusicPlayerController(application)
    /**
     * Most settings below are exposed straight from this object, so the setter methods only write
     * here and the StateFlows update without this class copying any values.
     */
    private val appPreferences = AppPreferences(application)
    /**
     * Used only by refreshMusicApiBaseUrlFromServer to fetch a server-provided API base URL.
     */
    private val appConfigManager = AppConfigManager()
    
    /**
     * Read by scanMusic both for the per-folder scan and for repository.scanMusic, so folder edits
     * take effect on the next scan, not immediately.
     */
    val scanFolders: StateFlow<Set<String>> = appPreferences.scanFolders
    // 在线音乐API配置
    val apiBaseUrl: StateFlow<String> = appPreferences.apiBaseUrl
    /**
     * onlineEnabled, downloadDir and webDavEnabled are copied into the cloud backup by backupData
     * and written back by restoreData.
     */
    val onlineEnabled: StateFlow<Boolean> = appPreferences.onlineEnabled
    /**
     * Changed through setDownloadDir, which also pushes the new directory to the download manager.
     */
    val downloadDir: StateFlow<String> = appPreferences.downloadDir
    /**
     * This is the global WebDAV switch; each WebDavConfig also has its own enabled flag, set
     * through toggleWebDavEnabled.
     */
    val webDavEnabled: StateFlow<Boolean> = appPreferences.webDavEnabled
    // 导航和歌词配置
    val navigationMode: StateFlow<String> = appPreferences.navigationMode
    /**
     * searchTabEnabled, bottomNavOrder and the lyrics display values are plain pass-throughs, each
     * with a one-line setter further down.
     */
    val searchTabEnabled: StateFlow<Boolean> = appPreferences.searchTabEnabled
    val bottomNavOrder: StateFlow<List<String>> = appPreferences.bottomNavOrder
    val lyricsAlignment: StateFlow<String> = appPreferences.lyricsAlignment
    val lyricsBlurEnabled: StateFlow<Boolean> = appPreferences.lyricsBlurEnabled
    val lyricsFontSize: StateFlow<Int> = appPreferences.lyricsFontSize
    val lyricsLineSpacing: StateFlow<Int> = appPreferences.lyricsLineSpacing

    // Online music download manager
    private val downloadManager = DownloadManager(application)
    /**
     * downloadQueue and currentDownload are owned and updated by DownloadManager; this class only
     * enqueues, cancels and clears tasks.
     */
    val downloadQueue: StateFlow<List<DownloadTask>> = downloadManager.downloadQueue
    val currentDownload: StateFlow<DownloadTask?> = downloadManager.currentDownload
    // Equalizer manager
    private val equalizerManager = EqualizerManager(application, appPreferences)
    // Update manager
    private val updateManager = UpdateManager(application)

    /**
     * Null means no update is known; it stays null until a newer version is set.
     * Only this class writes the mutable flow. The UI gets the read-only StateFlow view below.
     */
    private val _updateAvailable = MutableStateFlow<VersionInfo?>(null)
    /**
     * Only checkForUpdate sets a value; dismissUpdate, clearUpdateInfo and ignoreVersion reset it
     * to null.
     */
    val updateAvailable: StateFlow<VersionInfo?> = _updateAvailable.asStateFlow()

    /**
     * Current app version
     * Empty until the running version is filled in.
     */
    private val _currentVersion = MutableStateFlow("")
    /**
     * Set once in init from updateManager.getCurrentVersion() and sent with the startup stats
     * report, so init must fill it before the session coroutine reads it.
     */
    val currentVersion: StateFlow<String> = _currentVersion.asStateFlow()

    // ========== 账号 ==========
    // Analytics and account
    private val analyticsManager = AnalyticsManager(application)
    /**
     * Owns login state, the token and the usage counters; the five StateFlows below come straight
     * from it.
     */
    private val accountRepository = AccountRepository(application)

    /**
     * A null user means logged out; the user id, or null, goes to analytics calls, and
     * submitPollVote returns without doing anything when this is null.
     */
    val currentUser: StateFlow<UserInfo?> = accountRepository.currentUser
    /**
     * fetchMessages, sendMessage, markMessageAsRead and fetchUnreadCount all check this first and
     * return early when it is false.
     */
    val isLoggedIn: StateFlow<Boolean> = accountRepository.isLoggedIn
    val totalListenTime: StateFlow<Long> = accountRepository.totalListenTime
    val songsPlayed: StateFlow<Int> = accountRepository.songsPlayed
    val launchCount: StateFlow<Int> = accountRepository.launchCount

    // 账号 / 数据同步相关状态
    private val _accountLoading = MutableStateFlow(false)
    /**
     * Shared by login, register, logout, backupData and restoreData; each sets it true when it
     * starts and false when it ends.
     */
    val accountLoading: StateFlow<Boolean> = _accountLoading.asStateFlow()

    private val _accountError = MutableStateFlow<String?>(null)
    /**
     * Shared error text for login, register, backup and restore; each of these clears it when it
     * starts, and clearAccountError resets it.
     */
    val accountError: StateFlow<String?> = _accountError.asStateFlow()

    private val _syncStatus = MutableStateFlow<SyncStatus?>(null)
    /**
     * Filled by loadSyncStatus after a restored session, a login or a backup, and set back to null
     * by logout.
     */
    val syncStatus: StateFlow<SyncStatus?> = _syncStatus.asStateFlow()

    // ========== 本地歌曲状态 ==========
    // Local library
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    /**
     * Mirrors repository.allSongs from the init collector; playSong uses it as the default queue,
     * and restorePlayingState looks songs up here by id.
     */
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    // 专辑和艺人列表
    private val _albums = MutableStateFlow<List<Album>>(emptyList())
    /**
     * Albums and artists are recomputed from the song list on every library emission, and reloaded
     * from the repository by scanMusic and loadAlbumsAndArtists.
     */
    val albums: StateFlow<List<Album>> = _albums.asStateFlow()

    private val _artists = MutableStateFlow<List<Artist>>(emptyList())
    val artists: StateFlow<List<Artist>> = _artists.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    /**
     * The init pipeline reads this through a 300 ms debounce, so typing only starts a search once
     * input has paused.
     */
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    internal val _searchResults = MutableStateFlow<List<Song>>(emptyList())
    /**
     * Internal rather than private, so it can be written from elsewhere in the module; here
     * setSearchQuery empties it directly when the query becomes blank.
     */
    val searchResults: StateFlow<List<Song>> = _searchResults.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    /**
     * True only while scanMusic runs; both the success path and the catch block set it back to
     * false.
     */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /**
     * Indexes ThemeMode.entries by the stored index; an index outside the enum's range throws
     * during construction.
     * The stored index must be a valid ThemeMode ordinal, or this lookup throws while the
     * ViewModel is being created.
     */
    private val _themeMode = MutableStateFlow(ThemeMode.entries[appPreferences.themeModeIndex.value])
    /**
     * setThemeMode and restoreData write both this flow and the stored ordinal, so the stored
     * index always follows the last theme set.
     */
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    // 歌词
    internal val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    /**
     * Written by loadOnlineLyrics, the WebDAV lyric loaders and code elsewhere in the module, and
     * read every 250 ms by updateCurrentLyricIndex, which expects the lines in ascending timeMs
     * order.
     */
    val lyrics: StateFlow<List<LyricLine>> = _lyrics.asStateFlow()

    /**
     * -1 means no lyric line is current, before lyrics load or before the first timed line.
     * -1 stands for no current lyric line, which is the only valid value while the lyrics list is
     * empty.
     */
    private val _currentLyricIndex = MutableStateFlow(-1)
    val currentLyricIndex: StateFlow<Int> = _currentLyricIndex.asStateFlow()

    // 歌词偏移量（毫秒）
    private val _lyricOffset = MutableStateFlow(0L)
    /**
     * Added to the playback position before lyric lines are matched; loadLyricOffset sets it per
     * song and resets it to 0 when no song key exists.
     */
    val lyricOffset: StateFlow<Long> = _lyricOffset.asStateFlow()

    private val _floatingLyricsEnabled = MutableStateFlow(appPreferences.floatingLyricsEnabled.value)
    /**
     * Starts from the stored preference; updateFloatingLyrics and updateCurrentLyricIndex only
     * push text to the overlay service while this is true.
     */
    val floatingLyricsEnabled: StateFlow<Boolean> = _floatingLyricsEnabled.asStateFlow()

    // 活跃投票状态（用户未投票的投票）
    private val _activePoll = MutableStateFlow<Poll?>(null)
    /**
     * Set only by loadActivePoll, and only for a poll the user has not voted in; it goes back to
     * null after a successful vote or a dismiss.
     */
    val activePoll: StateFlow<Poll?> = _activePoll.asStateFlow()

    private val _isPollSubmitting = MutableStateFlow(false)
    /**
     * True while submitPollVote waits on the server, so the UI can block a second submit.
     */
    val isPollSubmitting: StateFlow<Boolean> = _isPollSubmitting.asStateFlow()

    // 在线搜索相关状态
    private val _onlineSearchQuery = MutableStateFlow("")
    val onlineSearchQuery: StateFlow<String> = _onlineSearchQuery.asStateFlow()

    private val _onlineSearchResults = MutableStateFlow<List<OnlineSong>>(emptyList())
    /**
     * Replaced by searchOnline and aggregateSearchOnline, appended to by loadMoreSearchResults,
     * and emptied when the online query becomes blank.
     */
    val onlineSearchResults: StateFlow<List<OnlineSong>> = _onlineSearchResults.asStateFlow()

    /**
     * Online search and top lists start on NETEASE until another platform is selected.
     * Online search starts on this platform until another one is selected.
     */
    private val _selectedPlatform = MutableStateFlow(MusicPlatform.NETEASE)
    val selectedPlatform: StateFlow<MusicPlatform> = _selectedPlatform.asStateFlow()

    private val _isOnlineSearching = MutableStateFlow(false)
    /**
     * Covers the first page of a search only; paging reports through isLoadingMore instead.
     */
    val isOnlineSearching: StateFlow<Boolean> = _isOnlineSearching.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    /**
     * Also acts as a guard: loadMoreSearchResults returns early while it is true, so two page
     * requests never overlap.
     */
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMoreResults = MutableStateFlow(false)
    /**
     * Set from the platform's hasMore flag; aggregate search and any failure force it to false,
     * which stops loadMoreSearchResults.
     */
    val hasMoreResults: StateFlow<Boolean> = _hasMoreResults.asStateFlow()

    /**
     * Paging for online search starts at page 1.
     * Page counter for online search, starting at 1. It is a plain field, not a flow, so the UI
     * reads paging state only through isLoadingMore and hasMoreResults.
     */
    private var currentSearchPage = 1

    private val _onlineError = MutableStateFlow<String?>(null)
    /**
     * Holds the message of the last failed search or page load; a new searchOnline clears it, but
     * a new page load does not.
     */
    val onlineError: StateFlow<String?> = _onlineError.asStateFlow()

    // 在线音乐
    private val _topLists = MutableStateFlow<List<TopListItem>>(emptyList())
    val topLists: StateFlow<List<TopListItem>> = _topLists.asStateFlow()

    private val _topListSongs = MutableStateFlow<List<OnlineSong>>(emptyList())
    /**
     * Holds the songs of the top list opened last; a failed load empties it.
     */
    val topListSongs: StateFlow<List<OnlineSong>> = _topListSongs.asStateFlow()

    private val _isLoadingTopList = MutableStateFlow(false)
    /**
     * Shared by loadTopLists and loadTopListSongs, so either one finishing clears the flag.
     */
    val isLoadingTopList: StateFlow<Boolean> = _isLoadingTopList.asStateFlow()

    /**
     * Off by default, so searches go to the selected platform alone.
     */
    // 聚合搜索开关
    private val _useAggregateSearch = MutableStateFlow(false)
    /**
     * While this is true, searchOnline uses aggregateSearch and loadMoreSearchResults refuses to
     * page.
     */
    val useAggregateSearch: StateFlow<Boolean> = _useAggregateSearch.asStateFlow()

    // Announcements and messages
    // 公告相关状态
    private val _latestAnnouncement = MutableStateFlow<Announcement?>(null)
    /**
     * Only fetchLatestAnnouncement sets it; dismissAnnouncement and markAnnouncementDismissed set
     * it back to null.
     */
    val latestAnnouncement: StateFlow<Announcement?> = _latestAnnouncement.asStateFlow()

    private val _allAnnouncements = MutableStateFlow<List<Announcement>>(emptyList())
    val allAnnouncements: StateFlow<List<Announcement>> = _allAnnouncements.asStateFlow()

    private val _isLoadingAnnouncements = MutableStateFlow(false)
    val isLoadingAnnouncements: StateFlow<Boolean> = _isLoadingAnnouncements.asStateFlow()

    // 消息相关状态
    private val _inbox = MutableStateFlow<List<Message>>(emptyList())
    /**
     * Inbox and outbox are replaced together by fetchMessages; markMessageAsRead rewrites the
     * inbox in place.
     */
    val inbox: StateFlow<List<Message>> = _inbox.asStateFlow()

    private val _outbox = MutableStateFlow<List<Message>>(emptyList())
    val outbox: StateFlow<List<Message>> = _outbox.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    /**
     * Set from the server by fetchMessages and fetchUnreadCount, and recounted locally by
     * markMessageAsRead.
     */
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    private val _isLoadingMessages = MutableStateFlow(false)
    val isLoadingMessages: StateFlow<Boolean> = _isLoadingMessages.asStateFlow()

    // WebDAV related states
    // WebDAV 相关状态
    internal val _webDavConfigs = MutableStateFlow<List<WebDavConfig>>(emptyList())
    /**
     * Internal, and handed to WebDavConfigsCollector in init together with this view model, which
     * keeps it in line with the repository's configs.
     */
    val webDavConfigs: StateFlow<List<WebDavConfig>> = _webDavConfigs.asStateFlow()

    private val _webDavLoading = MutableStateFlow(false)
    /**
     * True while loadWebDavFiles lists a folder; it is separate from webDavScanning, which covers
     * a full music scan.
     */
    val webDavLoading: StateFlow<Boolean> = _webDavLoading.asStateFlow()

    private val _webDavScanning = MutableStateFlow(false)
    val webDavScanning: StateFlow<Boolean> = _webDavScanning.asStateFlow()

    private val _webDavError = MutableStateFlow<String?>(null)
    /**
     * Shared error text for saving, deleting, testing, listing, scanning and playing WebDAV
     * content; most of these clear it when they start or succeed.
     */
    val webDavError: StateFlow<String?> = _webDavError.asStateFlow()

    private val _webDavTesting = MutableStateFlow(false)
    val webDavTesting: StateFlow<Boolean> = _webDavTesting.asStateFlow()

    private val _webDavTestResult = MutableStateFlow<Boolean?>(null)
    /**
     * Null means no test result; testWebDavConnection sets it to null when it starts, then to true
     * or false, and clearWebDavError resets it. The mutable flow is exposed here by its StateFlow
     * type, not through asStateFlow.
     */
    val webDavTestResult: StateFlow<Boolean?> = _webDavTestResult

    private val _webDavCurrentPath = MutableStateFlow("/")
    /**
     * Starts at the root; loadWebDavFiles sets it before the listing runs, so it changes to the
     * requested path even when the listing fails.
     */
    val webDavCurrentPath: StateFlow<String> = _webDavCurrentPath.asStateFlow()

    private val _webDavItems = MutableStateFlow<List<WebDavItem>>(emptyList())
    val webDavItems: StateFlow<List<WebDavItem>> = _webDavItems.asStateFlow()

    private val _webDavSongs = MutableStateFlow<List<WebDavSong>>(emptyList())
    /**
     * Filled by a successful scanWebDavMusic; a failed scan keeps the previous list.
     */
    val webDavSongs: StateFlow<List<WebDavSong>> = _webDavSongs.asStateFlow()

    /**
     * Exposed straight from the player controller, so it reflects whatever the controller
     * publishes.
     * The player controller owns this flow, so the current WebDAV song is not held twice.
     */
    val currentPlayingWebDavSong = playerController.currentWebDavSong

    // Navidrome related states
    // Navidrome 相关状态
    val navidromeConfigs: Flow<List<NavidromeConfig>> = navidromeRepository.allConfigs

    private val _navidromeLoading = MutableStateFlow(false)
    /**
     * Set by connectNavidrome and by the refresh and album loaders, and cleared in
     * loadNavidromeData's finally block.
     */
    val navidromeLoading: StateFlow<Boolean> = _navidromeLoading.asStateFlow()

    private val _navidromeError = MutableStateFlow<String?>(null)
    val navidromeError: StateFlow<String?> = _navidromeError.asStateFlow()

    private val _navidromeTestResult = MutableStateFlow<Boolean?>(null)
    /**
     * Null before and during a test; testNavidromeConnection then sets true only for a successful
     * result of true.
     */
    val navidromeTestResult: StateFlow<Boolean?> = _navidromeTestResult

    private val _navidromeTestLoading = MutableStateFlow(false)
    val navidromeTestLoading: StateFlow<Boolean> = _navidromeTestLoading.asStateFlow()

    private val _currentNavidromeConfig = MutableStateFlow<NavidromeConfig?>(null)
    /**
     * Set by connectNavidrome; refresh, album songs, playback, cover URLs and playlists all need
     * it and return early while it is null.
     */
    val currentNavidromeConfig: StateFlow<NavidromeConfig?> = _currentNavidromeConfig.asStateFlow()

    private val _navidromeArtists = MutableStateFlow<List<com.pelnotra.app.data.navidrome.Artist>>(emptyList())
    val navidromeArtists: StateFlow<List<com.pelnotra.app.data.navidrome.Artist>> = _navidromeArtists
    private val _navidromeAlbums = MutableStateFlow<List<com.pelnotra.app.data.navidrome.Album>>(emptyList())
    /**
     * Filled with the 50 newest albums by loadNavidromeData.
     */
    val navidromeAlbums: StateFlow<List<com.pelnotra.app.data.navidrome.Album>> = _navidromeAlbums
    private val _navidromeRandomSongs = MutableStateFlow<List<NavidromeSong>>(emptyList())
    /**
     * Filled with 30 random songs by loadNavidromeData; a failed fetch keeps the previous list.
     */
    val navidromeRandomSongs: StateFlow<List<NavidromeSong>> = _navidromeRandomSongs
    private val _navidromeAlbumSongs = MutableStateFlow<List<NavidromeSong>>(emptyList())
    val navidromeAlbumSongs: StateFlow<List<NavidromeSong>> = _navidromeAlbumSongs
    private val _currentNavidromeSong = MutableStateFlow<NavidromeSong?>(null)
    /**
     * Set by playNavidromeSong before the stream URLs are built.
     */
    val currentNavidromeSong: StateFlow<NavidromeSong?> = _currentNavidromeSong

    // 音效设置
    val equalizerEnabled: StateFlow<Boolean> = appPreferences.equalizerEnabled
    /**
     * These are the stored equalizer settings; the live values that EqualizerManager applies are
     * exposed separately near the end of the class.
     */
    val equalizerPreset: StateFlow<Int> = appPreferences.equalizerPreset
    val equalizerBandLevels: StateFlow<List<Int>> = appPreferences.equalizerBandLevels
    val bassBoostStrength: StateFlow<Int> = appPreferences.bassBoostStrength
    val virtualizerStrength: StateFlow<Int> = appPreferences.virtualizerStrength
    val pitchParams: StateFlow<com.pelnotra.app.data.preferences.PitchParams> = appPreferences.pitchParams

    // ========== 播放器状态 ==========
    val currentSong: StateFlow<Song?> = playerController.currentSong
    val currentOnlineSong: StateFlow<OnlineSong?> = playerController.currentOnlineSong
    val isPlaying: StateFlow<Boolean> = playerController.isPlaying
    val currentPosition: StateFlow<Long> = playerController.currentPosition
    val duration: StateFlow<Long> = playerController.duration
    /**
     * Typed List<Any> because the controller's queue may hold local, online or WebDAV song
     * objects.
     */
    val playlist: StateFlow<List<Any>> = playerController.playlist
    val currentIndex: StateFlow<Int> = playerController.currentIndex
    /**
     * The same controller flow is exposed again later as timerRemainingMs.
     */
    val sleepTimerRemaining: StateFlow<Long> = playerController.sleepTimerRemaining

    // 播放质量
    val playbackQuality: StateFlow<String> = appPreferences.playbackQuality
    // 悬浮歌词设置
    val floatingLyricsDoubleLine = appPreferences.floatingLyricsDoubleLine
    /**
     * The floating lyrics style values are read directly when the service is started or restyled;
     * their setters also push changes to a running overlay.
     */
    val floatingLyricsFontSize = appPreferences.floatingLyricsFontSize
    val floatingLyricsTextColor = appPreferences.floatingLyricsTextColor
    val floatingLyricsBgColor = appPreferences.floatingLyricsBgColor
    val floatingLyricsLocked = appPreferences.floatingLyricsLocked

    val allPlaylists = playlistRepository.allPlaylists
    val localPlaylists = playlistRepository.getLocalPlaylists()
    /**
     * Filtered views come from the repository; the create, delete and add methods below only
     * write, and these flows re-emit on their own.
     */
    val onlinePlaylists = playlistRepository.getOnlinePlaylists()

    private val _importingPlaylist = MutableStateFlow(false)
    /**
     * True while importPlaylistFromPlatform fetches the remote playlist and writes its songs.
     */
    val importingPlaylist: StateFlow<Boolean> = _importingPlaylist.asStateFlow()

    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError.asStateFlow()

    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting.asStateFlow()

    private val _isImportingDesktop = MutableStateFlow(false)
    /**
     * True while importPlaylistsFromJson parses and stores a desktop backup; exportPlaylistsToJson
     * runs synchronously and does not use a flag.
     */
    val isImportingDesktop: StateFlow<Boolean> = _isImportingDesktop.asStateFlow()

    private val _exportImportMessage = MutableStateFlow<String?>(null)
    /**
     * One message slot shared by JSON export failures and JSON import results;
     * clearExportImportMessage resets it.
     */
    val exportImportMessage: StateFlow<String?> = _exportImportMessage.asStateFlow()

    private val _forgotPasswordLoading = MutableStateFlow(false)
    val forgotPasswordLoading: StateFlow<Boolean> = _forgotPasswordLoading.asStateFlow()

    private val _forgotPasswordMessage = MutableStateFlow<String?>(null)
    /**
     * Holds either the server's reply text or the error text from forgotPassword.
     */
    val forgotPasswordMessage: StateFlow<String?> = _forgotPasswordMessage.asStateFlow()

    /**
     * The order matters: the version must be known before the stats report, the player must be
     * initialized before observers read its flows, and ApiClient must have a base URL before any
     * request.
     */
    init {
        // Read the installed version name
        val (versionName) = updateManager.getCurrentVersion()
        // Only the first component of the returned value is taken, through destructuring.
        _currentVersion.value = versionName

        // Initialize player
        playerController.initialize()

        // Set up audio session listener for equalizer
        com.pelnotra.app.service.MusicPlaybackService.setAudioSessionListener { audioSessionId ->
            Log.d(TAG, "Audio session ID received: $audioSessionId")
            // The equalizer attaches only once playback has produced an audio session, and it
            // attaches again each time the service reports a new id; onCleared removes this
            // listener.
            equalizerManager.initialize(audioSessionId)
        }

        // Connect API client to saved base URL
        ApiClient.updateBaseUrl(appPreferences.apiBaseUrl.value)
        // The saved URL is applied to ApiClient synchronously first, so early requests have a
        // base; a URL fetched from the server later reaches ApiClient through the preference
        // collector below.
        refreshMusicApiBaseUrlFromServer()

        if (isLoggedIn.value) {
            // An analytics session starts here only when the user is already logged in at
            // construction; onCleared ends it with the current user id.
            analyticsManager.startSession(currentUser.value?.id)
        }

        // Keep the API client in sync with the configured base URL
        viewModelScope.launch {
            // A StateFlow first emits its current value, so this also applies the saved URL once
            // more at start; after that, every stored URL change reaches ApiClient.
            appPreferences.apiBaseUrl.collect { url ->
                ApiClient.updateBaseUrl(url)
            }
        }

        viewModelScope.launch {
            // Runs in its own coroutine so restoring the session does not hold up the rest of
            // init; the sync status is loaded only after a session was restored.
            val sessionRestored = accountRepository.restoreSession()
            if (sessionRestored) {
                loadSyncStatus()
            }
            if (accountRepository.isSessionValidationPending()) {
                // Starts the retrying validation loop only when the repository reports a pending
                // check.
                startSessionValidation()
            }
            // One usage report a start (skipped while logged out)
            accountRepository.reportStats(_currentVersion.value)
        }

        viewModelScope.launch {
            // With debounce(300), typing a, ab and abc within 300 ms sends only abc on;
            // transformLatest cancels an unfinished repository search as soon as a newer query
            // arrives.
            NonBlankFilterFlow(_searchQuery.debounce(300))
                .transformLatest(RepositorySearchTransform(this@MusicViewModel))
                .collect(SearchResultsCollector(this@MusicViewModel))
        }

        // Update lyrics position periodically
        viewModelScope.launch {
            // Starts at 0, so the first tick that sees playback saves at once: the current time
            // minus 0 is always above the 10 s threshold.
            var lastSaveTime = 0L
            while (true) {
                // Runs every tick even while paused; the position must be updated before the lyric
                // index is computed from it.
                playerController.updatePosition()
                updateCurrentLyricIndex()

                val currentTime = System.currentTimeMillis()
                // Saves at most about once every 10 s of playback; for example, saves at 0 s and
                // 10.2 s are 10.2 s apart, so the tick at 10.2 s saves again.
                if (currentTime - lastSaveTime > 10000 && playerController.isPlaying.value) {
                    savePlayingState()
                    lastSaveTime = currentTime
                }

                // A 250 ms tick sets how closely the position and the highlighted lyric line
                // follow playback.
                kotlinx.coroutines.delay(250)
            }
        }

        // Observe current song changes for analytics
        viewModelScope.launch {
            // Remembers the last id so repeated emissions of the same song do not start new
            // analytics records; a null song only resets it.
            var lastLocalSongId: String? = null
            playerController.currentSong.collect { song ->
                val songId = if (song != null) song.id.toString() else null
                if (songId != lastLocalSongId) {
                    if (songId != null) {
                        // 新歌开始：优先结束上一首在线歌曲，再处理本地歌曲
                        val endedOnlineSong = analyticsManager.currentOnlineSong
                        // An online song still open in analytics is ended first with the current
                        // position, so switching from online to local closes the earlier record.
                        if (endedOnlineSong != null) {
                            analyticsManager.endSound(playerController.currentPosition.value, true)
                        }
                        // Missing title and artist fall back to fixed labels, and a null duration
                        // to 0 ms.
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
                    // Updated even when the song is null, so replaying the same local song after a
                    // stop counts as a new start.
                    lastLocalSongId = songId
                }
            }
        }

        // Observe current online song changes for analytics
        viewModelScope.launch {
            var lastOnlineSongId: String? = null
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
                            duration = playerController.duration.value,
                            platform = song.platform,
                            startPosition = playerController.currentPosition.value
                        )
                    }
                    lastOnlineSongId = songId
                }
            }
        }

        // Observe current WebDAV song changes for analytics initialization
        viewModelScope.launch {
            var lastWebDavSongId: String? = null
            playerController.currentWebDavSong.collect { song ->
                val songId = song?.id
                // Logs every emission, including repeated ones, before the change check.
                Log.d(TAG, "Current WebDAV song ID: $songId")
                if (songId != lastWebDavSongId) {
                    // Only a non-null song with a non-null id starts an analytics record; the id
                    // is turned into a string for analytics.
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
            // Every false emission saves, including the initial false that a StateFlow replays to
            // a new collector; savePlayingState does nothing when no song of any source is
            // current.
            playerController.isPlaying.collect { isPlaying ->
                if (!isPlaying) {
                    savePlayingState()
                }
                lastUpdateTime = System.currentTimeMillis()
            }
        }

        // Lyrics, lyric offset, play count and saved state follow the current song of each source
        viewModelScope.launch {
            // Each collector gets its own new Ref holder, so none of the three source observers
            // shares remembered state with another.
            playerController.currentSong.collect(LocalSongCollector(this@MusicViewModel, Ref.ObjectRef()))
        }
        viewModelScope.launch {
            playerController.currentOnlineSong.collect(OnlineSongCollector(this@MusicViewModel, Ref.ObjectRef()))
        }
        viewModelScope.launch {
            playerController.currentWebDavSong.collect(WebDavSongCollector(this@MusicViewModel, Ref.ObjectRef()))
        }

        // Listen time while playing
        viewModelScope.launch {
            // The listen-time collector gets a fresh LongRef along with this view model.
            playerController.isPlaying.collect(PlaybackTimeCollector(Ref.LongRef(), this@MusicViewModel))
        }

        // Load all songs
        viewModelScope.launch {
            // Albums and artists are rebuilt from the same list in one step, so the three flows
            // stay consistent for each library emission.
            repository.allSongs.collect { songList ->
                _songs.value = songList
                _albums.value = repository.getAlbumsFromSongs(songList)
                _artists.value = repository.getArtistsFromSongs(songList)
            }
        }

        // Observe WebDAV configs
        viewModelScope.launch {
            // Config changes in the database reach the view model through this collector.
            webDavRepository.allConfigs.collect(WebDavConfigsCollector(this@MusicViewModel))
        }

        // Check for updates on startup
        checkForUpdate()

        // Show floating lyrics if enabled
        if (appPreferences.floatingLyricsEnabled.value) {
            // Restored only when the preference is on and overlay permission is still granted,
            // because Android may have revoked the permission since the preference was stored.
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
            // Suspends until the library has at least one song; when the library stays empty,
            // restorePlayingState is never called from here.
            _songs.first { it.isNotEmpty() }
            // Wait a bit for songs to load, then restore playing state
            kotlinx.coroutines.delay(500)
            // Called after a further 500 ms wait, so it runs on a loaded library.
            restorePlayingState()
        }
    }

    /**
     * Check for app update
     */
    fun checkForUpdate() {
        // Results only go to logcat through println; only UpdateCheckResult.UpdateAvailable
        // changes any state.
        viewModelScope.launch {
            println("开始检查更新...")
            
            when (val result = updateManager.checkForUpdate()) {
                is UpdateCheckResult.UpdateAvailable -> {
                    println("发现新版本: ${result.versionInfo.versionName}")
                    // Setting this flow is what shows the update dialog; NoUpdate and Error leave
                    // any earlier value in place.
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
        // Only clears the flow; unlike ignoreVersion, nothing is stored, so a later check can
        // offer the same version again.
        _updateAvailable.value = null
    }

    // Validates the session while a token exists, retrying with growing delays
    private fun startSessionValidation() {
        // The loop checks the token before each attempt and stops once it is gone, such as after
        // logout.
        viewModelScope.launch {
            // The attempt index selects the wait: 5 s, 15 s, 60 s, then 300 s.
            val backoffDelays = listOf(5_000L, 15_000L, 60_000L, 300_000L)
            var attempt = 0
            while (accountRepository.getToken() != null) {
                val result = accountRepository.validateSession()
                when (result) {
                    // Valid and Invalid both end the loop; how an invalid session is handled is
                    // left to the repository.
                    AccountRepository.SessionValidationResult.Valid -> return@launch
                    AccountRepository.SessionValidationResult.Invalid -> return@launch
                    AccountRepository.SessionValidationResult.Retryable -> {
                        // getOrElse pins the wait at the last entry, so attempts 0 to 3 wait 5,
                        // 15, 60 and 300 s and every later retry waits 300 s.
                        val delayMs = backoffDelays.getOrElse(attempt) { backoffDelays.last() }
                        attempt++
                        delay(delayMs)
                    }
                }
            }
        }
    }

    // This section covers poll loading and voting,
    // lyric loading and parsing, and the music scanning flow with scan folder management.

    // ==================== 投票功能 ====================

    /**
     * 加载当前用户应该看到的投票
     */
    private fun loadActivePoll() {
        viewModelScope.launch {
            // A null user id is passed as it is, so a poll can also be fetched while logged out.
            val userId = currentUser.value?.id
            val result = PollApi.getActivePoll(userId)
            result.onSuccess { poll ->
                // 有投票且用户未投票 → 显示
                if (poll != null && !poll.hasVoted && !appPreferences.hasVotedPoll(poll.id)) {
                    // A failure or a null poll leaves activePoll unchanged.
                    _activePoll.value = poll
                }
            }
        }
    }

    /**
     * 提交投票选择
     */
    fun submitPollVote(pollId: Int, selectedOptions: List<Int>) {
        // Returns before launching when logged out, so isPollSubmitting never turns on for
        // anonymous users.
        val currentUserId = currentUser.value?.id ?: return
        viewModelScope.launch {
            _isPollSubmitting.value = true
            val result = PollApi.submitVote(pollId, currentUserId, selectedOptions)
            result.onSuccess {
                // Stores the poll id locally so loadActivePoll skips this poll later, whatever the
                // server reports.
                appPreferences.addVotedPollId(pollId)
                _activePoll.value = null  // 关闭投票弹窗
            }
            // On failure the poll stays open and the error is only logged, so the user can submit
            // again.
            result.onFailure { e ->
                Log.e("MusicViewModel", "投票失败: ${e.message}")
            }
            // Reset after either outcome, because the onSuccess and onFailure blocks do not return
            // early.
            _isPollSubmitting.value = false
        }
    }

    /**
     * 关闭投票弹窗（不投票）
     */
    fun dismissPoll() {
        // Nothing is stored, so the same poll can appear again the next time loadActivePoll runs.
        _activePoll.value = null
    }

    /**
     * 加载在线歌曲歌词（通过歌曲对象直接请求）
     */
    internal fun loadOnlineLyrics(song: OnlineSong) {
        viewModelScope.launch {
            // A failed lyrics request clears any old lyrics, so lines from the previous song are
            // not shown.
            val result = onlineRepository.getLyrics(song)
            if (result.isSuccess) {
                _lyrics.value = result.getOrThrow()
            } else {
                _lyrics.value = emptyList()
            }
        }
    }

    /**
     * 加载 WebDAV 歌曲元数据
     */
    internal fun loadWebDavSongMetadata(song: WebDavSong) {
        // Reads tags from the remote file, publishes an updated song to the player, then sets
        // lyrics from the embedded text or from an online search as a fallback.
        viewModelScope.launch {
            try {
                Log.d("MusicViewModel", "Loading metadata for WebDAV song: ${song.title}")

                // 获取 WebDAV 配置
                val config = webDavRepository.getConfig(song.configId)
                // Without its config there are no credentials for the file; the method returns
                // before changing the lyrics.
                if (config == null) {
                    Log.e("MusicViewModel", "Config not found for WebDAV song")
                    return@launch
                }

                // The app cache directory serves both as the download area for the metadata reader
                // and as the place for the saved cover.
                val cacheDir = getApplication<MusicPlayerApp>().cacheDir
                val metadataResult = WebDavMetadataReader.readMetadata(
                    song.fileUrl,
                    config.username,
                    config.password,
                    cacheDir
                )

                // Each tag replaces the song's value only when present, and the duration only when
                // above 0; for example, a tag duration of 0 keeps the song's duration, and a
                // missing cover keeps the song's coverUrl.
                metadataResult.onSuccess { metadata ->
                    // 保存封面到缓存
                    val coverPath = metadata.coverData?.let { coverData ->
                        WebDavMetadataReader.saveCoverToCache(coverData, cacheDir, song.id)
                    }

                    // 更新歌曲信息
                    val updatedSong = song.copy(
                        title = metadata.title ?: song.title,
                        artist = metadata.artist ?: song.artist,
                        album = metadata.album ?: song.album,
                        duration = if (metadata.duration > 0) metadata.duration else song.duration,
                        coverUrl = coverPath ?: song.coverUrl
                    )

                    // 更新播放器中的 WebDAV 歌曲信息
                    playerController.updateCurrentWebDavSong(updatedSong)

                    // The player receives the updated WebDavSong before lyrics are handled, so
                    // title and cover update even when no lyrics are found.
                    Log.d("MusicViewModel", "Updated WebDAV song metadata: ${updatedSong.title} by ${updatedSong.artist}")

                    // 处理内嵌歌词
                    if (!metadata.lyrics.isNullOrBlank()) {
                        // Embedded text that holds no timed lines falls back to the online lookup,
                        // not to an empty list.
                        val embeddedLyrics = parseLrcLyrics(metadata.lyrics)
                        if (embeddedLyrics.isNotEmpty()) {
                            _lyrics.value = embeddedLyrics
                            Log.d("MusicViewModel", "Loaded ${embeddedLyrics.size} embedded lyrics lines")
                        } else {
                            // 内嵌歌词解析失败，尝试获取在线歌词
                            loadOnlineLyricsForWebDav(updatedSong)
                        }
                    } else {
                        // 没有内嵌歌词，获取在线歌词
                        loadOnlineLyricsForWebDav(updatedSong)
                    }
                }.onFailure { error ->
                    Log.e("MusicViewModel", "Failed to read WebDAV metadata: ${error.message}")
                    // 即使失败也尝试获取在线歌词
                    loadOnlineLyricsForWebDav(song)
                }
            } catch (e: Exception) {
                // Errors thrown outside the Result handling clear the lyrics. The online fallback
                // runs in its own coroutine and is not awaited here.
                Log.e("MusicViewModel", "Error loading WebDAV song metadata: ${e.message}")
                _lyrics.value = emptyList()
            }
        }
    }

    /**
     * 加载 WebDAV 歌曲的在线歌词
     */
    private fun loadOnlineLyricsForWebDav(song: WebDavSong) {
        // Searches the selected online platform for the song and takes the lyrics of the best
        // match; every failure path leaves an empty lyric list.
        viewModelScope.launch {
            try {
                // The artist is added to the query unless it is empty or equals the fixed
                // placeholder artist string, so a placeholder does not narrow the search.
                val searchQuery = if (song.artist.isNotEmpty() && song.artist != "未知艺术家") {
                    "${song.title} ${song.artist}"
                } else {
                    song.title
                }

                // At most 5 results are requested, and from the platform currently selected for
                // online search.
                val searchResult = onlineRepository.search(searchQuery, selectedPlatform.value, 5)
                searchResult.onSuccess { result ->
                    if (result.songs.isNotEmpty()) {
                        // An exact title match, ignoring case, wins; otherwise the title and
                        // artist must both be contained in a result. For example, title Song by
                        // artist A matches a result named Song (Live) by A & B. With no match, the
                        // first result is used.
                        val matchedSong = result.songs.find {
                            it.name.equals(song.title, ignoreCase = true) ||
                            (it.name.contains(song.title, ignoreCase = true) &&
                             it.artist.contains(song.artist, ignoreCase = true))
                        } ?: result.songs.first()

                        // Lyrics are fetched for the chosen online result, not by the WebDAV
                        // file's own name.
                        val lyricsResult = onlineRepository.getLyrics(matchedSong)
                        lyricsResult.onSuccess { lyrics ->
                            _lyrics.value = lyrics
                            Log.d("MusicViewModel", "Loaded ${lyrics.size} online lyrics for WebDAV song")
                        }.onFailure {
                            _lyrics.value = emptyList()
                        }
                    } else {
                        _lyrics.value = emptyList()
                    }
                }.onFailure {
                    _lyrics.value = emptyList()
                }
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to load online lyrics for WebDAV: ${e.message}")
                _lyrics.value = emptyList()
            }
        }
    }

    /**
     * 解析 LRC 格式歌词
     * 格式: [00:01.50]歌词内容
     */
    private fun parseLrcLyrics(lrcText: String): List<LyricLine> {
        val lyrics = mutableListOf<LyricLine>()
        // Matches a tag of two-digit minutes, two-digit seconds and a two- or three-digit
        // fraction, followed by the line text; tag lines such as [ar:Name] do not match and are
        // skipped.
        val regex = Regex("\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})](.*)")

        // regex.find takes only the first timestamp on each line.
        lrcText.lines().forEach { line ->
            val match = regex.find(line)
            if (match != null) {
                val minutesStr = match.groupValues[1]
                val secondsStr = match.groupValues[2]
                val millisStr = match.groupValues[3]  // 可能是2或3位

                val minutes = minutesStr.toLongOrNull() ?: 0L
                val seconds = secondsStr.toLongOrNull() ?: 0L

                // 处理毫秒：2位需要乘以10，3位直接使用
                val millis = when (millisStr.length) {
                    // A two-digit fraction counts hundredths, so it is multiplied by 10: for
                    // example, .50 becomes 500 ms.
                    2 -> millisStr.toLongOrNull()?.times(10) ?: 0L
                    // A three-digit fraction is already milliseconds: for example, .125 stays 125
                    // ms.
                    3 -> millisStr.toLongOrNull() ?: 0L
                    else -> 0L
                }

                val text = match.groupValues[4].trim()
                // Timed lines with empty text are dropped, so gaps in the song produce no empty
                // entries.
                if (text.isNotEmpty()) {
                    // For example, [01:02.50]Hello gives 1 × 60000 + 2 × 1000 + 500 = 62500 ms.
                    val timeMs = minutes * 60 * 1000 + seconds * 1000 + millis
                    lyrics.add(LyricLine(timeMs, text))
                }
            }
        }

        // The order of the result is set by LyricLineTimeComparator; updateCurrentLyricIndex scans
        // the lines on the assumption that timeMs rises.
        return lyrics.sortedWith(LyricLineTimeComparator())
    }

    // 扫描音乐
    fun scanMusic() {
        // Scans each custom folder on its own first, then runs the library scan over all folders
        // and reloads albums and artists.
        viewModelScope.launch {
            try {
                _isScanning.value = true
                println("开始扫描音乐...")

                // 先手动扫描自定义文件夹（如果有）
                if (scanFolders.value.isNotEmpty()) {
                    println("触发系统扫描自定义文件夹...")
                    // A folder that throws is logged and skipped, so one bad path does not stop
                    // the others or the main scan.
                    scanFolders.value.forEach { folder ->
                        try {
                            repository.scanFolder(folder)
                        } catch (e: Exception) {
                            println("扫描文件夹失败: $folder - ${e.message}")
                        }
                    }
                    // 等待系统扫描完成
                    delay(2000)
                }

                // 扫描音乐并返回找到的歌曲数量
                val count = repository.scanMusic(scanFolders.value)
                println("扫描完成，找到 $count 首歌曲")

                // 重新加载专辑和艺人
                _albums.value = repository.getAlbums()
                // The allSongs collector in init also rebuilds these lists from songs, so both
                // paths end up writing them.
                _artists.value = repository.getArtists()
                _isScanning.value = false
            } catch (e: Exception) {
                println("扫描失败: ${e.message}")
                e.printStackTrace()
                // Any exception ends the scan without a message to the UI; only isScanning is
                // reset.
                _isScanning.value = false
            }
        }
    }

    // 添加扫描文件夹
    fun addScanFolder(path: String) {
        // Only stores the folder; nothing is scanned until scanMusic runs.
        appPreferences.addScanFolder(path)
    }

    // 移除扫描文件夹
    fun removeScanFolder(path: String) {
        appPreferences.removeScanFolder(path)
    }


    fun loadAlbumsAndArtists() {
        viewModelScope.launch {
            // Takes albums and artists from repository queries rather than from the current songs
            // flow.
            _albums.value = repository.getAlbums()
            _artists.value = repository.getArtists()
        }
    }

    fun setSearchQuery(query: String) {
        // A non-blank query is left to the debounced pipeline in init; a blank one empties the
        // results at once, without waiting 300 ms.
        _searchQuery.value = query
        if (query.isBlank()) {
            _searchResults.value = emptyList()
        }
    }

    fun playSong(song: Song, playlist: List<Song>? = null) {
        // Without a playlist, the whole library becomes the play queue.
        val queue = playlist ?: _songs.value
        playerController.playSong(song, queue)
        // 记录播放事件
        val userId = currentUser.value?.id
        // Only the title and artist are tracked, with isOnline false.
        analyticsManager.trackSongPlay(userId, song.title, song.artist, isOnline = false)
    }

    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        // Stores the ordinal, which is what the themeMode field reads back at construction.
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
        // Nothing is searched here; searchOnline must be called to run the query.
        _onlineSearchQuery.value = query
        if (query.isBlank()) {
            _onlineSearchResults.value = emptyList()
        }
    }

    fun setSelectedPlatform(platform: MusicPlatform) {
        // The platform is changed before the new search and top list load, because both read
        // _selectedPlatform.
        _selectedPlatform.value = platform
        // 切换平台时重新搜索
        if (_onlineSearchQuery.value.isNotBlank()) {
            // Re-runs the search only when there is a query, so changing platform does not blank
            // the results of an empty search box.
            searchOnline()
        }
        // 切换平台时重新加载排行榜
        loadTopLists()
    }

    fun setUseAggregateSearch(use: Boolean) {
        // Only switches the mode; the current results stay until the next searchOnline.
        _useAggregateSearch.value = use
    }

    fun searchOnline() {
        val query = _onlineSearchQuery.value
        // A blank query returns before the search count is incremented or anything is launched.
        if (query.isBlank()) return
        // The search count is incremented before the request, so failed searches are counted too.
        accountRepository.incrementSearchCount()

        viewModelScope.launch {
            _isOnlineSearching.value = true
            _onlineError.value = null
            // Each new search starts at page 1, so loadMoreSearchResults then asks for page 2.
            currentSearchPage = 1
            
            if (_useAggregateSearch.value) {
                // 使用聚合搜索（所有平台）
                val result = onlineRepository.aggregateSearch(query)
                if (result.isSuccess) {
                    val songs = result.getOrThrow()
                    _onlineSearchResults.value = songs
                    // Aggregate results arrive in one batch, so paging is turned off.
                    _hasMoreResults.value = false // 聚合搜索不支持分页
                    // 记录搜索事件
                    analyticsManager.trackSearch(currentUser.value?.id, query, "aggregate", songs.size)
                } else {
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
                    // The platform's hasMore flag decides whether loadMoreSearchResults may fetch
                    // the next page.
                    _hasMoreResults.value = searchResult.hasMore
                    // 记录搜索事件
                    analyticsManager.trackSearch(currentUser.value?.id, query, _selectedPlatform.value.name, searchResult.songs.size)
                } else {
                    _onlineError.value = result.exceptionOrNull()?.message ?: "搜索失败"
                    _onlineSearchResults.value = emptyList()
                    _hasMoreResults.value = false
                }
            }
            
            // Cleared after both branches, on success and on failure alike.
            _isOnlineSearching.value = false
        }
    }

    fun loadMoreSearchResults() {
        val query = _onlineSearchQuery.value
        // Only one page load runs at a time, and only for a single-platform search that reported
        // more results.
        if (query.isBlank() || _isLoadingMore.value || !_hasMoreResults.value || _useAggregateSearch.value) return

        viewModelScope.launch {
            _isLoadingMore.value = true
            
            // The page counter moves only on success: with page 1 loaded, page 2 is requested, and
            // after a failure the next call asks for page 2 again.
            val nextPage = currentSearchPage + 1
            val result = onlineRepository.search(query, _selectedPlatform.value, page = nextPage)
            if (result.isSuccess) {
                val searchResult = result.getOrThrow()
                currentSearchPage = nextPage
                // Appended, not replaced, so earlier pages stay in the list.
                _onlineSearchResults.value = _onlineSearchResults.value + searchResult.songs
                _hasMoreResults.value = searchResult.hasMore
            } else {
                // Existing results are kept on a page failure; only the error is set.
                _onlineError.value = result.exceptionOrNull()?.message ?: "加载更多失败"
            }
            
            _isLoadingMore.value = false
        }
    }
    
    // 聚合搜索方法（从所有平台搜索）
    fun aggregateSearchOnline() {
        // Unlike searchOnline, this does not reset the page counter, update hasMoreResults, count
        // the search or record analytics.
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

    fun loadTopLists() {
        // Loads the top lists of the selected platform; a failure empties the list instead of
        // keeping the previous platform's lists.
        viewModelScope.launch {
            _isLoadingTopList.value = true

            val result = onlineRepository.getTopLists(_selectedPlatform.value)

            result.onSuccess { lists ->
                _topLists.value = lists
            }

            result.onFailure {
                _topLists.value = emptyList()
            }

            _isLoadingTopList.value = false
        }
    }

    /**
     * The top list id is resolved on the currently selected platform, so ids from another platform
     * are not valid here.
     */
    fun loadTopListSongs(topListId: String) {
        viewModelScope.launch {
            _isLoadingTopList.value = true

            val result = onlineRepository.getTopListSongs(_selectedPlatform.value, topListId)

            result.onSuccess { songs ->
                _topListSongs.value = songs
            }

            result.onFailure {
                _topListSongs.value = emptyList()
            }

            _isLoadingTopList.value = false
        }
    }

    fun playOnlineSong(song: OnlineSong) {
        // The stored playback quality is read when playback starts; changing it later does not
        // change the running stream here.
        playerController.playOnlineSong(
            song = song,
            quality = appPreferences.playbackQuality.value
        )
        // 记录播放分析
        analyticsManager.trackSongPlay(
            currentUser.value?.id,
            song.name,
            song.artist,
            true
        )
    }

    fun setPlaybackQuality(quality: String) {
        appPreferences.setPlaybackQuality(quality)
    }

    fun clearOnlineError() {
        _onlineError.value = null
    }

    /**
     * Called every 250 ms by the init loop; it finds the last line whose time is at or before the
     * position plus the offset.
     */
    private fun updateCurrentLyricIndex() {
        val lyricsList = _lyrics.value
        if (lyricsList.isEmpty()) {
            _currentLyricIndex.value = -1
            // With no lyrics, the overlay is cleared on every tick while floating lyrics are on.
            updateFloatingLyrics("")
            return
        }

        // A positive offset moves the lookup forward: at 6000 ms with a 500 ms offset, 6500 ms is
        // used, so lines appear earlier.
        val position = playerController.currentPosition.value + _lyricOffset.value
        var newIndex = -1

        // For lines at 0, 5000 and 9000 ms and a position of 6500, the index becomes 1; the scan
        // stops at the first later line, and a position before the first line leaves -1.
        for (i in lyricsList.indices) {
            if (lyricsList[i].timeMs <= position) {
                newIndex = i
            } else {
                break
            }
        }

        // 更新悬浮歌词
        if (_floatingLyricsEnabled.value && newIndex >= 0 && newIndex != _currentLyricIndex.value) {
            // The next line is blank after the last line, which fills the overlay's second row.
            val nextLine = if (newIndex + 1 < lyricsList.size) lyricsList[newIndex + 1].text else ""
            updateFloatingLyrics(lyricsList[newIndex].text, nextLine)
        }

        _currentLyricIndex.value = newIndex
    }

    /**
     * 更新悬浮歌词显示
     */
    private fun updateFloatingLyrics(currentLine: String, nextLine: String = "") {
        // Both this gate and the service call are needed; the caller may pass blank text to clear
        // the overlay.
        if (_floatingLyricsEnabled.value) {
            FloatingLyricsService.updateLyrics(currentLine, nextLine)
        }
    }

    // ========== 歌词偏移 ==========

    /**
     * 获取当前歌曲的唯一标识
     */
    private fun getCurrentSongKey(): String? {
        // Keys are tried in the order local, online, WebDAV, so if several are set the local song
        // wins; for example, a NETEASE song with id 123 gives online_NETEASE_123.
        val currentLocalSong = playerController.currentSong.value
        if (currentLocalSong != null) {
            return "local_${currentLocalSong.id}"
        }

        val currentOnlineSong = playerController.currentOnlineSong.value
        if (currentOnlineSong != null) {
            return "online_${currentOnlineSong.platform}_${currentOnlineSong.id}"
        }

        val currentWebDavSong = playerController.currentWebDavSong.value
        if (currentWebDavSong != null) {
            return "webdav_${currentWebDavSong.id}"
        }

        // Null means no song of any source is current; the offset methods then do nothing or fall
        // back to 0.
        return null
    }

    internal fun loadLyricOffset() {
        viewModelScope.launch {
            val key = getCurrentSongKey()
            if (key != null) {
                val offset = lyricOffsetDao.getOffset(key)
                // A song without a stored row gets an offset of 0.
                _lyricOffset.value = offset?.offsetMs ?: 0L
            } else {
                _lyricOffset.value = 0L
            }
        }
    }

    /**
     * 调整歌词偏移量
     * @param deltaMs 偏移变化量（毫秒），正数表示歌词提前显示
     */
    fun adjustLyricOffset(deltaMs: Long) {
        viewModelScope.launch {
            // Without a current song, the change is dropped rather than kept in memory.
            val key = getCurrentSongKey() ?: return@launch
            // Offsets add up: from 0, two calls of +500 give 1000 ms, and the sum is written to
            // the DAO each time.
            val newOffset = _lyricOffset.value + deltaMs
            _lyricOffset.value = newOffset
            lyricOffsetDao.setOffset(LyricOffset(key, newOffset))
        }
    }

    /**
     * 重置歌词偏移量
     */
    fun resetLyricOffset() {
        viewModelScope.launch {
            val key = getCurrentSongKey() ?: return@launch
            _lyricOffset.value = 0L
            // The stored row is deleted, not set to 0, so the song is back to no stored offset.
            lyricOffsetDao.deleteOffset(key)
        }
    }

    /**
     * 检查是否有悬浮窗权限
     */
    fun hasOverlayPermission(): Boolean {
        // Settings.canDrawOverlays checks whether the app may draw overlay windows.
        return Settings.canDrawOverlays(getApplication<Application>())
    }

    /**
     * 打开悬浮窗权限设置页面
     */
    fun openOverlayPermissionSettings() {
        val intent = android.content.Intent(
            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            android.net.Uri.parse("package:${getApplication<Application>().packageName}")
        )
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an Activity.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        getApplication<Application>().startActivity(intent)
    }

    fun enableFloatingLyrics() {
        // Without permission this returns quietly; callers use openOverlayPermissionSettings to
        // request it.
        if (!hasOverlayPermission()) return

        val context = getApplication<Application>()
        // The service receives its starting style and position as intent extras read from
        // preferences.
        val intent = android.content.Intent(context, FloatingLyricsService::class.java).apply {
            putExtra("double_line", appPreferences.floatingLyricsDoubleLine.value)
            putExtra("font_size", appPreferences.floatingLyricsFontSize.value)
            putExtra("text_color", appPreferences.floatingLyricsTextColor.value)
            putExtra("bg_color", appPreferences.floatingLyricsBgColor.value)
            putExtra("locked", appPreferences.floatingLyricsLocked.value)
            putExtra("position_x", appPreferences.floatingLyricsPositionX.value)
            putExtra("position_y", appPreferences.floatingLyricsPositionY.value)
        }
        // startService is used, so the service runs only while Android allows it.
        context.startService(intent)
        _floatingLyricsEnabled.value = true
        // The preference is stored so init can bring the overlay back on the next launch.
        appPreferences.setFloatingLyricsEnabled(true)

        // 位置变化时保存位置
        FloatingLyricsService.setPositionCallback { x, y ->
            appPreferences.setFloatingLyricsPosition(x, y)
        }

        // 立即更新当前歌词
        val currentIndex = _currentLyricIndex.value
        // updateCurrentLyricIndex only pushes a line when the index changes, so the current line
        // is sent here at once instead of waiting for the next one.
        if (currentIndex >= 0 && currentIndex < _lyrics.value.size) {
            val currentLine = _lyrics.value[currentIndex].text
            val nextLine = if (currentIndex + 1 < _lyrics.value.size) _lyrics.value[currentIndex + 1].text else ""
            FloatingLyricsService.updateLyrics(currentLine, nextLine)
        }
    }

    fun disableFloatingLyrics() {
        val context = getApplication<Application>()
        val intent = android.content.Intent(context, FloatingLyricsService::class.java)
        // The preference is cleared along with the service, so the overlay stays off on the next
        // launch.
        context.stopService(intent)
        _floatingLyricsEnabled.value = false
        appPreferences.setFloatingLyricsEnabled(false)
    }

    fun toggleFloatingLyrics() {
        if (_floatingLyricsEnabled.value) {
            disableFloatingLyrics()
        } else {
            // Turning it on needs permission; without it, the toggle does nothing.
            if (hasOverlayPermission()) {
                enableFloatingLyrics()
            }
        }
    }

    fun setFloatingLyricsDoubleLine(enabled: Boolean) {
        appPreferences.setFloatingLyricsDoubleLine(enabled)
        // Each style setter stores first, because updateFloatingLyricsStyle reads the values back
        // from preferences.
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
        // The lock state is sent to the service whether or not the overlay is currently enabled.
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

    fun createPlaylist(name: String, type: PlaylistType, description: String = "") {
        viewModelScope.launch {
            // Returns immediately; the new playlist appears through the playlist flows when the
            // insert completes.
            playlistRepository.createPlaylist(name, type, description)
        }
    }

    // The Library's new playlists hold local songs
    fun createPlaylist(name: String, description: String) = createPlaylist(name, PlaylistType.LOCAL, description)

    /**
     * Only reorders the arguments for callers that have the song first.
     */
    fun addOnlineSongToPlaylist(song: OnlineSong, playlist: Playlist) = addOnlineSongToPlaylist(playlist.id, song)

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
            // Additions run in separate coroutines, so no order is promised between two quick
            // calls.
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
            // Online songs are identified by song id and platform together, since ids can repeat
            // across platforms.
            playlistRepository.removeOnlineSongFromPlaylist(playlistId, songId, platform)
        }
    }

    private fun refreshMusicApiBaseUrlFromServer() {
        viewModelScope.launch {
            // On failure the stored URL stays as it is; on success the preference collector in
            // init applies the new URL to ApiClient.
            val result = appConfigManager.fetchMusicApiBaseUrl()
            result.onSuccess { url ->
                appPreferences.setApiBaseUrl(url)
            }.onFailure { e ->
                Log.w("MusicViewModel", "Failed to fetch music API base URL: ${e.message}")
            }
        }
    }

    fun setOnlineEnabled(enabled: Boolean) {
        appPreferences.setOnlineEnabled(enabled)
        if (enabled) {
            // Turning online music on also re-fetches the server's base URL; turning it off does
            // not.
            refreshMusicApiBaseUrlFromServer()
        }
    }

    fun setApiBaseUrl(url: String) {
        // Stored only; the collector in init passes it on to ApiClient.
        appPreferences.setApiBaseUrl(url)
    }

    fun importPlaylistFromPlatform(
        platform: MusicPlatform,
        playlistId: String,
        onSuccess: (String) -> Unit
    ) {
        viewModelScope.launch {
            _importingPlaylist.value = true
            _importError.value = null
            
            // Fetches the remote playlist, then creates a local ONLINE playlist and adds its songs
            // one at a time.
            onlineRepository.importPlaylist(platform, playlistId)
                .onSuccess { (name, songList) ->
                    val newPlaylistId = playlistRepository.createPlaylist(name, PlaylistType.ONLINE, "从${platform.displayName}导入")
                    
                    songList.forEach { song ->
                        playlistRepository.addOnlineSongToPlaylist(newPlaylistId, song)
                    }
                    
                    // The callback runs only after every song has been added, and receives the
                    // remote playlist's name.
                    onSuccess(name)
                }
                .onFailure { e ->
                    _importError.value = e.message ?: "导入失败"
                }
            
            // Cleared on success and on failure alike; a failure leaves its message in
            // importError.
            _importingPlaylist.value = false
        }
    }
    
    fun clearImportError() {
        _importError.value = null
    }

    fun exportPlaylistsToJson(): String? {
        return try {
            // runBlocking holds the calling thread until the repository export returns, so the
            // JSON string can be returned directly.
            val data = runBlocking {
                playlistRepository.exportToDesktopFormat()
            }
            // Pretty-printed JSON from Gson; any exception returns null and leaves the reason in
            // exportImportMessage.
            GsonBuilder().setPrettyPrinting().create().toJson(data)
        } catch (e: Exception) {
            _exportImportMessage.value = "导出失败: ${e.message}"
            null
        }
    }

    fun importPlaylistsFromJson(jsonContent: String, onComplete: (Int) -> Unit) {
        viewModelScope.launch {
            _isImportingDesktop.value = true
            _exportImportMessage.value = null
            try {
                // Parsed with a plain Gson instance; malformed JSON throws and lands in the catch
                // block.
                val data = Gson().fromJson(jsonContent, DesktopBackupData::class.java)
                val importedCount = playlistRepository.importFromDesktopFormat(data)
                _exportImportMessage.value = "成功导入 $importedCount 个歌单"
                // The callback always runs, with the count on success or 0 on failure.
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
                    // On success, the sync status and profile are both refreshed.
                    loadSyncStatus()
                    accountRepository.getProfile()
                }
                .onFailure { error ->
                    _accountError.value = error.message ?: "登录失败"
                }
            _accountLoading.value = false
        }
    }
    fun forgotPassword(email: String) {
        viewModelScope.launch {
            _forgotPasswordLoading.value = true
            _forgotPasswordMessage.value = null
            // The same message slot shows the server's reply on success and the error text on
            // failure.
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

    fun register(username: String, email: String, password: String) {
        viewModelScope.launch {
            _accountLoading.value = true; _accountError.value = null
            // A successful registration leaves the user logged out; only errors change any state.
            accountRepository.register(username, email, password)
                .onSuccess { /* 注册成功后不自动登录 */ }
                .onFailure { _accountError.value = it.message ?: "注册失败" }
            _accountLoading.value = false
        }
    }

    fun logout() {
        viewModelScope.launch {
            _accountLoading.value = true
            // Only the sync status is cleared here; user, token and counters are reset by the
            // repository.
            accountRepository.logout()
            _syncStatus.value = null
            _accountLoading.value = false
        }
    }

    fun loadSyncStatus() {
        viewModelScope.launch {
            // On failure, the previous status is kept.
            accountRepository.getSyncStatus().onSuccess { _syncStatus.value = it }
        }
    }

    fun backupData() {
        viewModelScope.launch {
            _accountLoading.value = true; _accountError.value = null
            // 收集本地歌单数据
            val playlists = playlistRepository.allPlaylists.first()
            // Each map is keyed by playlist id; online songs are collected for every playlist,
            // local songs only for LOCAL ones.
            val onlineSongsMap = mutableMapOf<Long, List<SongBackup>>()
            val localSongsMap = mutableMapOf<Long, List<LocalSongBackup>>()
            for (pl in playlists) {
                val onlineSongs = playlistRepository.getOnlineSongsInPlaylist(pl.id).first()
                // Every backed-up online song is marked not local, so restoreData adds all of them
                // back as online songs.
                onlineSongsMap[pl.id] = onlineSongs.map { SongBackup(it.onlineSongId, it.name, it.artist, it.album, it.platform, false) }
                if (pl.type == PlaylistType.LOCAL) {
                    val localSongs = playlistRepository.getSongsInPlaylist(pl.id).first()
                    // Local songs are saved with title, artist and path, which restoreData uses to
                    // find them again in the library.
                    localSongsMap[pl.id] = localSongs.map { LocalSongBackup(it.title, it.artist, it.album, it.duration, it.path) }
                }
            }
            val webDavConfigs = webDavRepository.allConfigs.first()
            // Each WebDAV config's credentials are part of the backup.
            val webDavBackups = webDavConfigs.map { WebDavConfigBackup(it.name, it.serverUrl, it.username, it.password, it.musicPath) }

            // Each flow was read once with first(), so the backup is a snapshot; playlists changed
            // while it runs are not included.
            accountRepository.backupData(playlists, onlineSongsMap, localSongsMap, webDavBackups,
                themeMode = _themeMode.value.name, apiBaseUrl = apiBaseUrl.value,
                onlineEnabled = onlineEnabled.value, webDavEnabled = webDavEnabled.value,
                downloadDir = downloadDir.value)
                .onSuccess { loadSyncStatus() }
                .onFailure { _accountError.value = it.message ?: "备份失败" }
            _accountLoading.value = false
        }
    }

    // 恢复数据
    fun restoreData() {
        viewModelScope.launch {
            Log.d("MusicViewModel", "restoreData: 开始恢复数据...")
            // Applies settings, adds missing WebDAV configs, then rebuilds playlists against the
            // current library, all inside one coroutine.
            _accountLoading.value = true
            _accountError.value = null
            
            val result = accountRepository.restoreData()
            
            result.fold(
                onSuccess = { backupData ->
                    Log.d("MusicViewModel", "restoreData: 收到数据, 开始处理...")
                    
                    // 恢复设置
                    try {
                        // valueOf throws for a name this build does not know; that is logged and
                        // the current theme kept, while the settings below are still applied.
                        _themeMode.value = ThemeMode.valueOf(backupData.settings.themeMode)
                        appPreferences.setThemeModeIndex(_themeMode.value.ordinal)
                        Log.d("MusicViewModel", "restoreData: 设置恢复完成")
                    } catch (e: Exception) {
                        Log.w("MusicViewModel", "restoreData: 设置恢复异常: ${e.message}")
                    }
                    appPreferences.setApiBaseUrl(backupData.settings.apiBaseUrl)
                    appPreferences.setOnlineEnabled(backupData.settings.enableOnlineMusic)
                    appPreferences.setWebDavEnabled(backupData.settings.enableWebDavIntegration)
                    backupData.settings.downloadDir?.let { if (it.isNotBlank()) appPreferences.setDownloadDir(it) }
                    
                    // 恢复 WebDAV 配置
                    backupData.webDavConfigs?.forEach { configBackup ->
                        val exists = webDavRepository.allConfigs.first().any { 
                            // A config counts as present when both name and server URL match; the
                            // list is re-read for each backup entry, and only absent configs are
                            // saved.
                            it.name == configBackup.name && it.serverUrl == configBackup.serverUrl 
                        }
                        if (!exists) {
                            webDavRepository.saveConfig(
                                WebDavConfig(
                                    name = configBackup.name,
                                    serverUrl = configBackup.serverUrl,
                                    username = configBackup.username,
                                    password = configBackup.password,
                                    musicPath = configBackup.rootPath
                                )
                            )
                        }
                    }
                    
                    // 获取当前本地歌曲列表，用于匹配恢复的本地歌曲
                    val localSongs = repository.allSongs.first()
                    
                    // 恢复歌单
                    backupData.playlists?.forEach { backupPlaylist ->
                        // 创建或复用歌单
                        val playlistType = try {
                            // An unknown type falls back to LOCAL, so its local songs are still
                            // matched against the library.
                            PlaylistType.valueOf(backupPlaylist.type)
                        } catch (e: Exception) {
                            PlaylistType.LOCAL
                        }
                        
                        // 检查是否已存在同名歌单
                        val existingPlaylist = playlistRepository.allPlaylists.first()
                            .find { it.name == backupPlaylist.name }
                        // A playlist with the same name is reused rather than duplicated, and
                        // restored songs are added to it.
                        val playlistId = existingPlaylist?.id 
                            ?: playlistRepository.createPlaylist(backupPlaylist.name, playlistType, backupPlaylist.description)
                        
                        // 恢复在线歌曲
                        backupPlaylist.onlineSongs?.forEach { songBackup ->
                            if (!songBackup.isLocal) {
                                // Only id, name, artist, album and platform come from the backup;
                                // other fields take the constructor defaults.
                                val onlineSong = com.pelnotra.app.data.entity.OnlineSong(
                                    id = songBackup.id,
                                    name = songBackup.name,
                                    artist = songBackup.artist,
                                    album = songBackup.album,
                                    platform = songBackup.platform
                                )
                                // Songs are added one at a time and are not checked against songs
                                // the playlist already holds.
                                playlistRepository.addOnlineSongToPlaylist(playlistId, onlineSong)
                            }
                        }
                        
                        // 恢复本地歌曲（通过路径或标题+艺术家匹配）
                        if (playlistType == PlaylistType.LOCAL) {
                            // Local songs are restored only into LOCAL playlists, matched against
                            // a snapshot of the library taken before the loop.
                            backupPlaylist.localSongs?.forEach { localSong ->
                                val matchedSong = localSongs.find { 
                                    // A file path match or a same title and artist pair is enough;
                                    // the first matching song is used.
                                    it.path == localSong.filePath || 
                                    (it.title == localSong.title && it.artist == localSong.artist)
                                }
                                // Songs missing from this device's library are skipped without a
                                // message.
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
            // Cleared whether the restore succeeded or failed.
            _accountLoading.value = false
        }
    }

    fun clearAccountError() {
        _accountError.value = null
    }

    // ========== 跟踪收听行为 ==========
    fun trackSongPlayed() {
        // Stored by the repository; the ViewModel keeps no counter of its own.
        accountRepository.incrementSongsPlayed()
    }

    fun trackListenTime(milliseconds: Long) {
        accountRepository.addListenTime(milliseconds)
    }

    /**
     * 发送活跃度心跳到后端
     */
    fun sendHeartbeat() {
        viewModelScope.launch {
            // The title comes from the local song first, else the online song; the source is set
            // only for online songs, and missing values are sent as empty strings.
            val isPlaying = playerController.isPlaying.value
            val songTitle = playerController.currentSong.value?.title
                ?: playerController.currentOnlineSong.value?.name
            val songSource = playerController.currentOnlineSong.value?.platform
            accountRepository.sendHeartbeat(isPlaying, songTitle ?: "", songSource ?: "")
        }
    }

    // ========== 下载管理 ==========
    fun setDownloadDir(dir: String) {
        appPreferences.setDownloadDir(dir)
        // Both the stored preference and the running download manager get the new directory.
        downloadManager.setDownloadDir(dir)
    }

    suspend fun checkAvailableQualities(song: OnlineSong): List<Pair<String, String>> {
        // Suspends while the download manager queries which qualities the song offers.
        return downloadManager.checkAvailableQualities(song)
    }

    fun downloadSong(song: OnlineSong, quality: String) {
        // Queued in the manager; only single downloads are reported to analytics.
        downloadManager.download(song, quality)
        // 记录下载分析
        analyticsManager.trackDownload(
            userId = currentUser.value?.id,
            songName = song.name,
            quality = quality
        )
    }

    fun batchDownload(songs: List<OnlineSong>, quality: String) {
        // Each song is queued with the same quality, and none of them is reported to analytics.
        songs.forEach { downloadManager.download(it, quality) }
    }

    fun batchDownloadAutoBest(songs: List<OnlineSong>) {
        // Runs in viewModelScope because the manager's auto-best call suspends.
        viewModelScope.launch { downloadManager.autoBestDownload(songs) }
    }

    fun cancelDownload(taskId: String) {
        downloadManager.cancelDownload(taskId)
    }

    fun clearCompletedDownloads() {
        downloadManager.clearCompleted()
    }

    /**
     * Answers from the download manager.
     */
    fun isDownloaded(song: OnlineSong): Boolean {
        return downloadManager.isDownloaded(song)
    }

    // ========== 公告相关 ==========
    /**
     * 获取最新公告
     */
    fun fetchLatestAnnouncement() {
        viewModelScope.launch {
            try {
                android.util.Log.d("MusicViewModel", "Fetching latest announcement...")
                val response = accountRepository.getLatestAnnouncement()
                android.util.Log.d("MusicViewModel", "Announcement response: code=${response.code}, data=${response.data}")
                // Only a 200 code with data changes state; any other reply leaves the previous
                // announcement in place.
                if (response.code == 200 && response.data != null) {
                    _latestAnnouncement.value = response.data
                    android.util.Log.d("MusicViewModel", "Announcement set: ${response.data.title}")
                }
            } catch (e: Exception) {
                android.util.Log.e("MusicViewModel", "Failed to fetch announcement: ${e.message}", e)
            }
        }
    }

    /**
     * 获取所有公告
     */
    fun fetchAllAnnouncements() {
        viewModelScope.launch {
            _isLoadingAnnouncements.value = true
            try {
                val response = accountRepository.getAllAnnouncements()
                // The list is replaced only on a 200 reply with data; failures keep the old list.
                if (response.code == 200 && response.data != null) {
                    _allAnnouncements.value = response.data
                }
            } catch (e: Exception) {
                android.util.Log.e("MusicViewModel", "Failed to fetch announcements: ${e.message}")
            } finally {
                // In finally, so the flag clears even after an exception.
                _isLoadingAnnouncements.value = false
            }
        }
    }

    /**
     * 关闭公告弹窗
     */
    fun dismissAnnouncement() {
        // Only clears the dialog; nothing is stored, so the same announcement can be shown again.
        val announcement = _latestAnnouncement.value
        if (announcement != null) {
            _latestAnnouncement.value = null
        }
    }

    /**
     * 检查是否应该显示公告弹窗
     */
    fun shouldShowAnnouncement(announcementId: Long): Boolean {
        // Dismissals live in their own SharedPreferences file; for example, announcement 42 uses
        // the key dismissed_42.
        val prefs = getApplication<Application>().getSharedPreferences("announcements", Context.MODE_PRIVATE)
        return !prefs.getBoolean("dismissed_$announcementId", false)
    }

    /**
     * 标记公告已关闭
     */
    fun markAnnouncementDismissed(announcementId: Long) {
        val prefs = getApplication<Application>().getSharedPreferences("announcements", Context.MODE_PRIVATE)
        // apply() writes asynchronously, and the dialog is closed at once.
        prefs.edit().putBoolean("dismissed_$announcementId", true).apply()
        _latestAnnouncement.value = null
    }

    // ========== 消息相关 ==========
    /**
     * 获取收件箱和发件箱消息
     */
    fun fetchMessages() {
        // Returns without launching when logged out, so the loading flag never turns on.
        if (!isLoggedIn.value) {
            android.util.Log.d("MusicViewModel", "fetchMessages: User not logged in")
            return
        }
        viewModelScope.launch {
            _isLoadingMessages.value = true
            try {
                android.util.Log.d("MusicViewModel", "Fetching messages...")
                val response = accountRepository.getMessages()
                android.util.Log.d("MusicViewModel", "Messages response: code=${response.code}, inbox=${response.data?.inbox?.size}, outbox=${response.data?.outbox?.size}")
                if (response.code == 200 && response.data != null) {
                    // Null server lists become empty lists, and the unread count is taken from the
                    // server rather than counted here.
                    _inbox.value = response.data.inbox ?: emptyList()
                    _outbox.value = response.data.outbox ?: emptyList()
                    _unreadCount.value = response.data.unreadCount
                    android.util.Log.d("MusicViewModel", "Messages set: inbox=${_inbox.value.size}, outbox=${_outbox.value.size}, unread=${_unreadCount.value}")
                }
            } catch (e: Exception) {
                android.util.Log.e("MusicViewModel", "Failed to fetch messages: ${e.message}", e)
            } finally {
                _isLoadingMessages.value = false
            }
        }
    }


    fun saveWebDavConfig(config: WebDavConfig) {
        viewModelScope.launch {
            try {
                // Clears the error only after the save went through.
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
                // Failures are only logged, so the UI gets no error text.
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
            // The test result stays null while the call is in flight; the UI reads null plus
            // webDavTesting as still testing.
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
                // A 200 reply triggers fetchMessages, so the outbox shows the new message from the
                // server.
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
                // If the server call throws, the local inbox is left unchanged.
                accountRepository.markMessageAsRead(messageId)
                _inbox.value = _inbox.value.map { msg ->
                    if (msg.id == messageId) msg.copy(isRead = 1) else msg
                }
                // Recounted from the local inbox: with three messages and one marked read, two
                // unread ones remain, and the count becomes 2.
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
                // Only a 200 reply with data replaces the count.
                if (resp.code == 200 && resp.data != null) {
                    _unreadCount.value = resp.data
                }
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to fetch unread count: ${e.message}")
            }
        }
    }

    fun loadWebDavFiles(configId: Long, path: String, forceRefresh: Boolean) {
        viewModelScope.launch {
            _webDavLoading.value = true
            _webDavError.value = null
            // The path is updated before the listing, so the path shown changes even if listing
            // fails.
            _webDavCurrentPath.value = path
            
            webDavRepository.listFiles(configId, path)
                .onSuccess { items ->
                    _webDavItems.value = items
                }
                .onFailure { error ->
                    Log.e("MusicViewModel", "Failed to load WebDAV files: ${error.message}")
                    _webDavError.value = "加载失败: ${error.message}"
                    // On failure the listing is emptied, so entries from the previous folder are
                    // not shown under the new path.
                    _webDavItems.value = emptyList()
                }
            
            _webDavLoading.value = false
        }
    }

    fun scanWebDavMusic(configId: Long) {
        viewModelScope.launch {
            _webDavScanning.value = true
            _webDavError.value = null
            
            // Always asks the repository to refresh rather than use any cached scan.
            webDavRepository.scanMusic(configId, forceRefresh = true)
                .onSuccess { songs ->
                    _webDavSongs.value = songs
                    Log.d("MusicViewModel", "Scanned ${songs.size} WebDAV songs")
                }
                .onFailure { error ->
                    Log.e("MusicViewModel", "Failed to scan WebDAV music: ${error.message}")
                    _webDavError.value = "扫描失败: ${error.message}"
                }
            
            _webDavScanning.value = false
        }
    }

    /**
     * Without a playlist, the queue holds only this song.
     */
    fun playWebDavSong(song: WebDavSong, playlist: List<WebDavSong> = listOf(song)) {
        viewModelScope.launch {
            try {
                val config = webDavRepository.getConfig(song.configId)
                // A missing config sets an error instead of trying to play without credentials.
                if (config == null) {
                    _webDavError.value = "配置不存在"
                    return@launch
                }
                // The queue is cleared before the WebDAV playback starts with the config's
                // username and password.
                playerController.clearQueue()
                playerController.playWebDavSong(song, playlist, config.username, config.password)
                
                val user = currentUser.value
                // The play is tracked with isOnline set to true.
                analyticsManager.trackSongPlay(user?.id, song.title, song.artist, true)
                
                Log.d("MusicViewModel", "Playing WebDAV song: ${song.title}")
            } catch (e: Exception) {
                Log.e("MusicViewModel", "Failed to play WebDAV song: ${e.message}")
                _webDavError.value = "播放失败: ${e.message}"
            }
        }
    }

    fun clearWebDavError() {
        _webDavError.value = null
        // Also clears the test result, so a dismissed error does not leave the old pass or fail
        // showing.
        _webDavTestResult.value = null
    }

    fun savePlayingState() {
        // The source is chosen in the same order as getCurrentSongKey: local, then online, then
        // WebDAV; nothing is saved when none is current.
        val position = playerController.currentPosition.value
        if (playerController.currentSong.value != null) {
            val song = playerController.currentSong.value!!
            appPreferences.savePlayingState(
                songId = song.id.toString(),
                songType = "local",
                position = position
            )
        } else if (playerController.currentOnlineSong.value != null) {
            val song = playerController.currentOnlineSong.value!!
            appPreferences.savePlayingState(
                songId = "${song.platform}_${song.id}",
                songType = "online",
                position = position
            )
        } else if (playerController.currentWebDavSong.value != null) {
            val song = playerController.currentWebDavSong.value!!
            appPreferences.savePlayingState(
                songId = song.id,
                songType = "webdav",
                position = position
            )
        }
    }

    fun restorePlayingState() {
        viewModelScope.launch {
            // Reads the values savePlayingState stored in preferences.
            val savedSongId = appPreferences.lastPlayingSongId.value
            val savedSongType = appPreferences.lastPlayingSongType.value
            val savedPosition = appPreferences.lastPlayingPosition.value

            // Nothing is restored if either value is missing or blank.
            if (savedSongId.isNullOrBlank() || savedSongType.isNullOrBlank()) {
                return@launch
            }

            when (savedSongType) {
                "local" -> {
                    // Local ids are stored as Long text; an id that does not parse ends the
                    // restore.
                    val songIdLong = savedSongId.toLongOrNull() ?: return@launch
                    // A song no longer in the library ends the restore without a message.
                    val song = _songs.value.find { it.id == songIdLong }
                    if (song != null) {
                        playerController.playSong(song, _songs.value)
                        // After starting the song with the library as the queue, the seek waits
                        // 500 ms, then playback is paused so the app opens at the saved spot
                        // without playing.
                        delay(500)
                        playerController.seekTo(savedPosition)
                        playerController.pause()
                    }
                }
                // Online and WebDAV songs are not restored
                "online" -> {
                }
                "webdav" -> {
                }
            }
        }
    }

    fun addSongsToPlaylist(playlistId: Long, songs: List<Song>) {
        viewModelScope.launch {
            // Songs are added one after another inside a single coroutine, so their order follows
            // the list.
            Log.d("MusicViewModel", "Adding ${songs.size} songs to playlist $playlistId")
            songs.forEach { song ->
                playlistRepository.addSongToPlaylist(playlistId, song)
            }
        }
    }

    fun saveNavidromeConfig(config: NavidromeConfig) {
        viewModelScope.launch {
            try {
                navidromeRepository.saveConfig(config)
                // A saved config clears the last test result, so the result of a test on other
                // values is not shown.
                _navidromeTestResult.value = null
            } catch (e: Exception) {
                _navidromeError.value = "保存配置失败: ${e.message}"
            }
        }
    }

    // Saving, deleting, toggling, testing and connecting Navidrome configurations,
    // and loading Navidrome data after a connection.
    // Navidrome相关
    /**
     * 更新Navidrome配置
     */
    fun updateNavidromeConfig(config: NavidromeConfig) {
        viewModelScope.launch {
            try {
                // Errors go to navidromeError; a successful update changes no state here.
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
            // Stores a copy with only isEnabled changed; errors are not caught here.
            navidromeRepository.updateConfig(config.copy(isEnabled = enabled))
        }
    }

    /**
     * 测试Navidrome连接
     */
    fun testNavidromeConnection(config: NavidromeConfig) {
        viewModelScope.launch {
            _navidromeTestLoading.value = true
            _navidromeTestResult.value = null
            val result = navidromeRepository.testConnection(config)
            // True only for a successful result holding true; a failure or false gives false.
            _navidromeTestResult.value = result.getOrNull() == true
            _navidromeTestLoading.value = false
        }
    }

    /**
     * 连接到Navidrome服务器
     */
    fun connectNavidrome(config: NavidromeConfig) {
        viewModelScope.launch {
            // The config is set before loading, so later calls that need it work as soon as the
            // load starts.
            _currentNavidromeConfig.value = config
            _navidromeLoading.value = true
            _navidromeError.value = null
            // The last-connected time is recorded before any data is loaded.
            navidromeRepository.updateLastConnected(config.id)
            loadNavidromeData(config)
        }
    }

    /**
     * 加载Navidrome数据
     */
    private suspend fun loadNavidromeData(config: NavidromeConfig) {
        // The three requests run one after another; each success replaces its own list, and each
        // failure keeps the list from before.
        try {
            val artistsResult = navidromeRepository.getArtists(config)
            // Requests the 50 newest albums starting at offset 0, and 30 random songs.
            val albumsResult = navidromeRepository.getAlbumList(config, "newest", 50, 0)
            val songsResult = navidromeRepository.getRandomSongs(config, 30)

            artistsResult.getOrNull()?.let { _navidromeArtists.value = it }
            albumsResult.getOrNull()?.let { _navidromeAlbums.value = it }
            songsResult.getOrNull()?.let { _navidromeRandomSongs.value = it }

            // An error is shown only when both artists and albums fail; a failure of random songs
            // alone shows nothing.
            if (artistsResult.isFailure && albumsResult.isFailure) {
                _navidromeError.value = "加载数据失败"
            }
        } catch (e: Exception) {
            _navidromeError.value = "加载数据失败: ${e.message}"
        } finally {
            // In finally, so the loading flag set by the caller always clears, even after an
            // exception.
            _navidromeLoading.value = false
        }
    }

    fun refreshNavidromeData() {
        val navidromeConfig = _currentNavidromeConfig.value ?: return
        viewModelScope.launch {
            // The loading flag is set here, because loadNavidromeData only clears it.
            _navidromeLoading.value = true
            loadNavidromeData(navidromeConfig)
        }
    }

    fun loadNavidromeAlbumSongs(albumId: String) {
        val navidromeConfig = _currentNavidromeConfig.value ?: return
        viewModelScope.launch {
            _navidromeLoading.value = true
            // A failure keeps the previous album's songs in the list and sets an error message.
            navidromeRepository.getAlbumSongs(navidromeConfig, albumId)
                .onSuccess { songs ->
                    _navidromeAlbumSongs.value = songs
                }
                .onFailure { error ->
                    _navidromeError.value = "加载专辑歌曲失败: ${error.message}"
                }
            _navidromeLoading.value = false
        }
    }

    fun playNavidromeSong(song: NavidromeSong, playlist: List<NavidromeSong>) {
        val navidromeConfig = _currentNavidromeConfig.value ?: return
        viewModelScope.launch {
            // The song is recorded before playback, so the UI can mark it at once.
            _currentNavidromeSong.value = song
            // One client builds both the cover and stream URLs for the song and the whole queue.
            val client = NavidromeClient(navidromeConfig)
            // Navidrome songs are played as online songs with platform navidrome and an explicit
            // stream URL; a song without a cover id gets an empty picture URL.
            val onlineSong = OnlineSong(
                id = song.id,
                name = song.title,
                artist = song.artist,
                album = song.album,
                platform = "navidrome",
                picUrl = song.coverArtId?.let { client.getCoverArtUrl(it) } ?: "",
                lrcUrl = "",
                streamUrl = client.getStreamUrl(song.id)
            )
            val onlinePlaylist = playlist.map {
                OnlineSong(
                    id = it.id,
                    name = it.title,
                    artist = it.artist,
                    album = it.album,
                    platform = "navidrome",
                    picUrl = it.coverArtId?.let { coverId -> client.getCoverArtUrl(coverId) } ?: "",
                    lrcUrl = "",
                    streamUrl = client.getStreamUrl(it.id)
                )
            }
            // The stored quality is passed along with the converted queue.
            playerController.playOnlineSong(onlineSong, onlinePlaylist, appPreferences.playbackQuality.value)
        }
    }

    fun getNavidromeCoverUrl(id: String): String {
        // Returns an empty string while no server is connected.
        val navidromeConfig = _currentNavidromeConfig.value ?: return ""
        val client = NavidromeClient(navidromeConfig)
        return client.getCoverArtUrl(id)
    }

    fun clearNavidromeError() { _navidromeError.value = null }

    fun clearNavidromeTestResult() { _navidromeTestResult.value = null }

    override fun onCleared() {
        // The playing state is saved before the player is released, because it reads the player's
        // current song and position.
        super.onCleared()
        savePlayingState()
        analyticsManager.endSession(currentUser.value?.id)
        equalizerManager.release()
        MusicPlaybackService.removeAudioSessionListener()
        // Equalizer and audio session listener are released before the player, and downloads and
        // the WebDAV cache after it.
        playerController.release()
        downloadManager.release()
        webDavRepository.clearCache()
    }

    // ===== UI wrappers: playlist contents =====
    fun getSongsInPlaylist(playlistId: Long): Flow<List<Song>> = playlistRepository.getSongsInPlaylist(playlistId)

    /**
     * Returns the repository flow directly; callers collect it for live updates.
     */
    fun getOnlineSongsInPlaylist(playlistId: Long): Flow<List<com.pelnotra.app.data.entity.OnlinePlaylistSong>> =
        playlistRepository.getOnlineSongsInPlaylist(playlistId)

    // ===== UI wrappers: update and announcement dialogs =====
    /** The update dialog's "ignore": this version is not offered again. */
    fun ignoreVersion(versionInfo: VersionInfo) {
        // Stores the ignored version, then closes the dialog through dismissUpdate.
        updateManager.ignoreVersion(versionInfo)
        dismissUpdate()
    }

    /** The shell's names for closing the update dialog and for "don't show this announcement again". */
    fun clearUpdateInfo() = dismissUpdate()
    /**
     * Marks the announcement dismissed and closes the dialog.
     */
    fun ignoreAnnouncement(announcementId: Long) = markAnnouncementDismissed(announcementId)

    // ===== UI wrappers: player, equalizer and floating lyrics =====
    // NowPlaying and Equalizer read and set these; they hand on to the player controller, the
    // EqualizerManager and AppPreferences.
    val eqEnabled: StateFlow<Boolean> = equalizerManager.eqEnabled
    /**
     * Live values from the equalizer manager; the stored preference values are exposed separately
     * as equalizerPreset and bassBoostStrength.
     */
    val eqPreset: StateFlow<Int> = equalizerManager.eqPreset
    val bassBoost: StateFlow<Int> = equalizerManager.bassBoostStrength
    val loudnessGain: StateFlow<Int> = equalizerManager.loudnessGain
    val virtualizerEnabled: StateFlow<Boolean> = equalizerManager.virtualizerEnabled
    /**
     * The sleep timer state comes straight from the player controller.
     */
    val isTimerActive: StateFlow<Boolean> = playerController.sleepTimerEnabled
    val timerRemainingMs: StateFlow<Long> = playerController.sleepTimerRemaining
    /**
     * The stored overlay position, which enableFloatingLyrics passes to the service.
     */
    val floatingLyricsPositionX: StateFlow<Int> = appPreferences.floatingLyricsPositionX
    val floatingLyricsPositionY: StateFlow<Int> = appPreferences.floatingLyricsPositionY

    /**
     * The band list comes from the equalizer manager.
     */
    fun getEqBands(): List<com.pelnotra.app.player.equalizer.EqualizerBand> = equalizerManager.getBands()
    fun setEqEnabled(enabled: Boolean) = equalizerManager.setEnabled(enabled)
    fun applyEqPreset(preset: Int) = equalizerManager.applyPreset(preset)
    fun setEqBand(band: Int, level: Int) = equalizerManager.setBandLevel(band, level)
    fun setBassBoost(strength: Int) = equalizerManager.setBassBoost(strength)
    fun setLoudnessGain(gain: Int) = equalizerManager.setLoudnessGain(gain)
    fun setVirtualizerEnabled(enabled: Boolean) = equalizerManager.setVirtualizerEnabled(enabled)
    /**
     * Speed and pitch go straight to the controller; nothing is stored here.
     */
    fun setPlaybackSpeed(speed: Float) = playerController.setPlaybackSpeed(speed)
    fun setPlaybackPitch(pitch: Float) = playerController.setPlaybackPitch(pitch)
    /**
     * Minutes become milliseconds: 15 minutes gives 900000 ms.
     */
    fun setTimerMinutes(minutes: Int) = playerController.setSleepTimer(minutes * 60_000L)
    fun cancelSleepTimer() = playerController.cancelSleepTimer()
    fun seekTo(position: Long) = playerController.seekTo(position)
    fun pause() = playerController.pause()
    /**
     * resume maps to the controller's play, not to a new playSong call.
     */
    fun resume() = playerController.play()

    /** Keeps the overlay's position and moves it when it is shown. */
    fun setFloatingLyricsPosition(x: Int, y: Int) {
        // The position is stored first, so a later enableFloatingLyrics starts the overlay where
        // it was last put.
        appPreferences.setFloatingLyricsPosition(x, y)
        FloatingLyricsService.setPosition(x, y)
    }

    // ===== UI wrappers: WebDAV editor and Navidrome playlists =====
    /** NavGraph's WebDavConfigEdit entry leaves the editor once the save has been handed over. */
    fun saveWebDavConfig(config: WebDavConfig, onSaved: () -> Unit) {
        // The save is only launched; onSaved runs right away and does not wait for the save to
        // finish or succeed.
        saveWebDavConfig(config)
        onSaved()
    }

    /**
     * Filled by loadNavidromePlaylists for the connected server.
     */
    private val _navidromePlaylists = MutableStateFlow<List<com.pelnotra.app.data.navidrome.Playlist>>(emptyList())
    val navidromePlaylists: StateFlow<List<com.pelnotra.app.data.navidrome.Playlist>> = _navidromePlaylists

    fun loadNavidromePlaylists() {
        val navidromeConfig = _currentNavidromeConfig.value ?: return
        viewModelScope.launch {
            // A failure keeps the previous playlists and sets the error text.
            navidromeRepository.getPlaylists(navidromeConfig)
                .onSuccess { _navidromePlaylists.value = it }
                .onFailure { _navidromeError.value = "加载播放列表失败: ${it.message}" }
        }
    }

    fun playNavidromePlaylist(playlistId: String) {
        val navidromeConfig = _currentNavidromeConfig.value ?: return
        viewModelScope.launch {
            // The first song starts with the whole playlist as its queue; an empty playlist plays
            // nothing and shows no error.
            navidromeRepository.getPlaylistSongs(navidromeConfig, playlistId)
                .onSuccess { songs -> songs.firstOrNull()?.let { playNavidromeSong(it, songs) } }
                .onFailure { _navidromeError.value = "加载播放列表失败: ${it.message}" }
        }
    }

    companion object {
        /**
         * Log tag for the Log.d calls in init.
         */
        private const val TAG = "MusicViewModel"
    }
}
