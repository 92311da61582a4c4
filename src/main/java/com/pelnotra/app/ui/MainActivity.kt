package com.pelnotra.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch

import com.pelnotra.app.ui.components.AnnouncementDialog
import com.pelnotra.app.ui.components.DrawerContent
import com.pelnotra.app.ui.components.MiniPlayer
import com.pelnotra.app.ui.components.PollDialog
import com.pelnotra.app.ui.components.UpdateDialog
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.screens.AlbumsScreen
import com.pelnotra.app.ui.screens.ArtistsScreen
import com.pelnotra.app.ui.screens.AudioSettingsScreen
import com.pelnotra.app.ui.screens.InterfaceSettingsScreen
import com.pelnotra.app.ui.screens.LibraryScreen
import com.pelnotra.app.ui.screens.LrcApiSettingsScreen
import com.pelnotra.app.ui.screens.PlayerScreen
import com.pelnotra.app.ui.screens.SearchScreen
import com.pelnotra.app.ui.screens.SettingsScreen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: MusicViewModel,
    onAddFolder: () -> Unit
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The route is null before the first back stack entry exists. Null is not the NowPlaying
    // route, so the bars show from the start.
    val currentRoute = navBackStackEntry?.destination?.route
    val songs by viewModel.songs.collectAsState()
    val albums by viewModel.albums.collectAsState()
    val artists by viewModel.artists.collectAsState()
    val currentSong by viewModel.playerController.currentSong.collectAsState()
    val currentOnlineSong by viewModel.playerController.currentOnlineSong.collectAsState()
    val currentWebDavSong by viewModel.playerController.currentWebDavSong.collectAsState()
    val isPlaying by viewModel.playerController.isPlaying.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val scanFolders by viewModel.scanFolders.collectAsState()

    val onlineEnabled by viewModel.onlineEnabled.collectAsState()
    val webDavEnabled by viewModel.webDavEnabled.collectAsState()
    val searchTabEnabled by viewModel.searchTabEnabled.collectAsState()
    val bottomNavOrder by viewModel.bottomNavOrder.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    
    // The update dialog shows for as long as this value is non-null.
    val updateAvailable by viewModel.updateAvailable.collectAsState()
    val currentVersion by viewModel.currentVersion.collectAsState()
    
    // 导航模式
    val navigationMode by viewModel.navigationMode.collectAsState()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    
    // Any navigationMode other than "drawer" uses the bottom bar.
    val useDrawerNav = navigationMode == "drawer"

    val showBottomBar = currentRoute != Screen.NowPlaying.route
    // The mini player appears when any of the three sources (local, online, WebDav) has a current
    // song, but never on NowPlaying, which shows the full player.
    val showMiniPlayer = (currentSong != null || currentOnlineSong != null || currentWebDavSong != null) && 
                         currentRoute != Screen.NowPlaying.route
    
    // The Online tab needs both a login and the online switch. WebDav and Search each depend only
    // on their own switch.
    val showOnlineTab = isLoggedIn && onlineEnabled
    val showWebDavTab = webDavEnabled
    val showSearchTab = searchTabEnabled

    // 公告弹窗
    val latestAnnouncement by viewModel.latestAnnouncement.collectAsState()
    var showAnnouncementDialog by remember { mutableStateOf(false) }

    // The poll dialog shows for as long as activePoll is non-null, with isPollSubmitting passed
    // through to it.
    val activePoll by viewModel.activePoll.collectAsState()
    val isPollSubmitting by viewModel.isPollSubmitting.collectAsState()

    // 首次加载公告和未读数
    LaunchedEffect(Unit) {
        // Runs once when MainScreen enters composition. isLoggedIn is read once here, so logging
        // in later does not trigger the unread fetch from this effect.
        viewModel.fetchLatestAnnouncement()
        // 登录后才获取未读数
        if (viewModel.isLoggedIn.value) {
            viewModel.fetchUnreadCount()
        }
    }

    // 检查是否需要显示公告
    LaunchedEffect(latestAnnouncement) {
        // Re-runs whenever latestAnnouncement changes. Null does nothing, and
        // shouldShowAnnouncement decides whether this announcement id still needs showing.
        latestAnnouncement?.let { announcement ->
            if (viewModel.shouldShowAnnouncement(announcement.id)) {
                showAnnouncementDialog = true
            }
        }
    }
    
    // 如果搜索标签被隐藏且当前在搜索页面，跳转回音乐库
    LaunchedEffect(showSearchTab, currentRoute) {
        // Keyed on both values, so this re-runs when the search tab is hidden while Search is
        // open, and also when Search is opened while the tab is hidden.
        if (!showSearchTab && currentRoute == Screen.Search.route) {
            navController.navigate(Screen.Library.route) {
                launchSingleTop = true
            }
        }
    }

    // 主内容
    val mainContent: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize()) {
            // The Scaffold sits inside a Box so the mini player and dialogs draw above it rather
            // than taking part in its layout.
            Scaffold(
                bottomBar = {
                    // 抽屉模式下不显示底部导航栏
                    if (!useDrawerNav && showBottomBar) {
                        // The layout direction is forced to LTR so the items keep the order given
                        // by bottomNavOrder even under a right-to-left locale.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            // Items render in bottomNavOrder order. An id that matches no branch
                            // renders nothing, and a repeated id renders twice. Library counts as
                            // selected on the Albums and Artists routes as well as its own.
                            NavigationBar(
                                modifier = Modifier.shadow(8.dp, spotColor = Color.Black.copy(0.1f)),
                                containerColor = MaterialTheme.colorScheme.surface.copy(0.95f),
                                tonalElevation = 0.dp
                            ) {
                                // 按顺序渲染底部导航项
                                bottomNavOrder.forEach { navId ->
                                    when (navId) {
                                        "library" -> {
                                            // 音乐库 - 始终显示
                                            NavigationBarItem(
                                                icon = { Icon(Icons.Default.LibraryMusic, null) },
                                                label = { Text("音乐库") },
                                                selected = currentRoute in listOf(Screen.Library.route, Screen.Albums.route, Screen.Artists.route),
                                                onClick = { 
                                                    navController.navigate(Screen.Library.route) {
                                                        // Every tab switch pops the back stack back to the
                                                        // start destination (Library) and saves the popped
                                                        // screens' state. restoreState brings that state
                                                        // back when the tab is chosen again, and
                                                        // launchSingleTop stops repeated taps on the same
                                                        // tab from stacking copies. The other tab items
                                                        // below follow the same rules.
                                                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                                        launchSingleTop = true; restoreState = true
                                                    }
                                                }
                                            )
                                        }
                                        "online" -> {
                                            // 在线 - 仅在登录且开启时显示
                                            if (showOnlineTab) {
                                                NavigationBarItem(
                                                    icon = { Icon(Icons.Default.Cloud, null) },
                                                    label = { Text("在线") },
                                                    selected = currentRoute == Screen.Online.route,
                                                    onClick = { 
                                                        navController.navigate(Screen.Online.route) {
                                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                                            launchSingleTop = true; restoreState = true
                                                        }
                                                    }
                                                )
                                            }
                                        }
                                        "webdav" -> {
                                            // 网盘 - 仅在开启时显示
                                            if (showWebDavTab) {
                                                NavigationBarItem(
                                                    icon = { Icon(Icons.Default.Storage, null) },
                                                    label = { Text("网盘") },
                                                    selected = currentRoute == Screen.WebDav.route,
                                                    onClick = { 
                                                        navController.navigate(Screen.WebDav.route) {
                                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                                            launchSingleTop = true; restoreState = true
                                                        }
                                                    }
                                                )
                                            }
                                        }
                                        "settings" -> {
                                            // 设置 - 始终显示
                                            NavigationBarItem(
                                                icon = { Icon(Icons.Default.Settings, null) },
                                                label = { Text("设置") },
                                                selected = currentRoute == Screen.Settings.route,
                                                onClick = { 
                                                    navController.navigate(Screen.Settings.route) {
                                                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                                        launchSingleTop = true; restoreState = true
                                                    }
                                                }
                                            )
                                        }
                                        "search" -> {
                                            // 搜索 - 仅在开启时显示
                                            if (showSearchTab) {
                                                NavigationBarItem(
                                                    icon = { Icon(Icons.Default.Search, null) },
                                                    label = { Text("搜索") },
                                                    selected = currentRoute == Screen.Search.route,
                                                    onClick = { 
                                                        navController.navigate(Screen.Search.route) {
                                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                                            launchSingleTop = true; restoreState = true
                                                        }
                                                    }
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            ) { paddingValues ->
                NavHost(
                    navController = navController,
                    startDestination = Screen.Library.route,
                    modifier = Modifier.padding(paddingValues)
                ) {
                    composable(Screen.Library.route) {
                        // Tapping a song queues the whole library list. Tapping an album or artist
                        // puts its name into the shared search query and opens Search.
                        LibraryScreen(
                            songs = songs, 
                            albums = albums, 
                            artists = artists, 
                            currentSong = currentSong, 
                            isPlaying = isPlaying,
                            onSongClick = { s -> viewModel.playSong(s, songs) },
                            onAlbumClick = { a -> viewModel.setSearchQuery(a.name); navController.navigate(Screen.Search.route) },
                            onArtistClick = { a -> viewModel.setSearchQuery(a.name); navController.navigate(Screen.Search.route) },
                            onPlayPauseClick = { if (isPlaying) viewModel.pause() else viewModel.resume() },
                            onNavigateToAlbums = { navController.navigate(Screen.Albums.route) },
                            onNavigateToArtists = { navController.navigate(Screen.Artists.route) },
                            onNavigateToSettings = { navController.navigate(Screen.Settings.route) },
                            // 抽屉导航
                            isDrawerMode = useDrawerNav,
                            onMenuClick = { scope.launch { drawerState.open() } }
                        )
                    }
                    composable(Screen.Albums.route) {
                        AlbumsScreen(albums, viewModel::playAlbum, { navController.popBackStack() })
                    }
                    composable(Screen.Artists.route) {
                        ArtistsScreen(artists, viewModel::getSongsByArtist, { s -> viewModel.playSong(s, songs) }, { navController.popBackStack() })
                    }
                    composable(Screen.Search.route) {
                        // A tapped search result is played with a queue holding only that song.
                        SearchScreen(
                            searchQuery = searchQuery, 
                            searchResults = searchResults, 
                            onSearchQueryChange = { viewModel.setSearchQuery(it) },
                            onSongClick = { s -> viewModel.playSong(s, listOf(s)) }, 
                            currentSong = currentSong, 
                            isPlaying = isPlaying,
                            onPlayPauseClick = { if (isPlaying) viewModel.pause() else viewModel.resume() },
                            isDrawerMode = useDrawerNav,
                            onMenuClick = { scope.launch { drawerState.open() } }
                        )
                    }
                    composable(Screen.Settings.route) {
                        SettingsScreen(
                            availableThemes = viewModel.availableThemes,
                            currentThemeMode = themeMode, 
                            onThemeModeChange = { viewModel.setThemeMode(it) },
                            scanFolders = scanFolders, 
                            onAddFolder = onAddFolder,
                            onRemoveFolder = viewModel::removeScanFolder,
                            onClearFolders = viewModel::clearAllScanFolders,
                            isScanning = isScanning, 
                            onScanAll = viewModel::scanFolders, 
                            onNavigateToAudioSettings = { navController.navigate(Screen.AudioSettings.route) },
                            onNavigateToInterfaceSettings = { navController.navigate(Screen.InterfaceSettings.route) },
                            onNavigateToLrcApiSettings = { navController.navigate(Screen.LrcApiSettings.route) },
                            // 抽屉导航
                            isDrawerMode = useDrawerNav,
                            onMenuClick = { scope.launch { drawerState.open() } }
                        )
                    }
                    composable(Screen.AudioSettings.route) {
                        AudioSettingsScreen(viewModel = viewModel, onNavigateBack = { navController.popBackStack() })
                    }
                    composable(Screen.InterfaceSettings.route) {
                        InterfaceSettingsScreen(viewModel = viewModel, onNavigateBack = { navController.popBackStack() })
                    }
                    composable(Screen.LrcApiSettings.route) {
                        LrcApiSettingsScreen(viewModel = viewModel, onNavigateBack = { navController.popBackStack() })
                    }
                    composable(Screen.NowPlaying.route) {
                        // The flows are collected inside this destination, so position and timer
                        // updates only recompose while NowPlaying is composed. getEqBands() is a
                        // plain call, read again on each recomposition.
                        PlayerScreen(
                            song = currentSong, 
                            isPlaying = isPlaying,
                            currentPosition = viewModel.playerController.currentPosition.collectAsState().value,
                            duration = viewModel.playerController.duration.collectAsState().value,
                            playbackSpeed = viewModel.playerController.playbackSpeed.collectAsState().value,
                            playbackPitch = viewModel.playerController.playbackPitch.collectAsState().value,
                            eqEnabled = viewModel.eqEnabled.collectAsState().value,
                            eqPreset = viewModel.eqPreset.collectAsState().value,
                            eqBands = viewModel.getEqBands(),
                            bassBoost = viewModel.bassBoost.collectAsState().value,
                            loudnessGain = viewModel.loudnessGain.collectAsState().value,
                            virtualizerEnabled = viewModel.virtualizerEnabled.collectAsState().value,
                            onPlayPauseClick = { if (isPlaying) viewModel.pause() else viewModel.resume() },
                            onSeek = viewModel::seekTo,
                            onNavigateBack = { navController.popBackStack() },
                            onSpeedChange = viewModel::setPlaybackSpeed,
                            onPitchChange = viewModel::setPlaybackPitch,
                            onEqEnabledChange = viewModel::setEqEnabled,
                            onEqPresetChange = viewModel::applyEqPreset,
                            onEqBandChange = viewModel::setEqBand,
                            onBassBoostChange = viewModel::setBassBoost,
                            onLoudnessGainChange = viewModel::setLoudnessGain,
                            onVirtualizerChange = viewModel::setVirtualizerEnabled,
                            // 定时器功能
                            isTimerActive = viewModel.isTimerActive.collectAsState().value,
                            timerRemainingMs = viewModel.timerRemainingMs.collectAsState().value,
                            onSetTimer = viewModel::setTimerMinutes,
                            onCancelTimer = viewModel::cancelSleepTimer
                        )
                    }
                    composable(Screen.Online.route) {
                        // 搜索状态
                        var onlineSearchQuery by remember { mutableStateOf("") }
                        // These use remember, not rememberSaveable, so restoreState does not bring
                        // them back. When this entry is popped by a tab switch, the query resets
                        // to "" and the platform to NETEASE. The effect below then re-syncs the
                        // platform if earlier results exist.
                        var selectedPlatform by remember { mutableStateOf(com.pelnotra.app.data.api.Platform.NETEASE) }
                        val onlineSearchResults by viewModel.onlineSearchResults.collectAsState()
                        val isOnlineSearching by viewModel.isOnlineSearching.collectAsState()
                        val lastOnlineQuery by viewModel.lastOnlineSearchQuery.collectAsState()
                        val lastOnlinePlatform by viewModel.lastOnlineSearchPlatform.collectAsState()
                        
                        // 当有新搜索结果时，同步平台选择
                        LaunchedEffect(onlineSearchResults, lastOnlinePlatform) {
                            // The platform is copied only when there are results, so an empty
                            // result set leaves the user's current choice alone. The `!!` is
                            // needed because a delegated state property cannot be smart-cast after
                            // the null check.
                            if (lastOnlinePlatform != null && onlineSearchResults.isNotEmpty()) {
                                selectedPlatform = lastOnlinePlatform!!
                            }
                        }
                        
                        // 歌曲分页状态 - 使用 MusicViewModel
                        val songsWithLinks by viewModel.songsWithLinks.collectAsState()
                        val totalPages by viewModel.totalPages.collectAsState()
                        val currentPage by viewModel.currentPage.collectAsState()
                        val loadingPageIndex by viewModel.loadingPageIndex.collectAsState()
                        val isInitialLoading by viewModel.isInitialLoadingLinks.collectAsState()
                        
                        // 加载状态跟踪
                        var loadingSongId by remember { mutableStateOf<Long?>(null) }
                        var playableSongIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
                        
                        // 当 songsWithLinks 更新时，更新可播放状态集合
                        LaunchedEffect(songsWithLinks) {
                            // Only entries whose "hasLinks" is the Boolean true count as playable.
                            // An id that is not a Long becomes 0L. Example: {id=5L,
                            // hasLinks=true}, {id=7L, hasLinks=false}, {id=9 as Int,
                            // hasLinks=true} gives {5, 0}.
                            playableSongIds = songsWithLinks
                                .filter { (it["hasLinks"] as? Boolean) == true }
                                .map { (it["id"] as? Long) ?: 0L }
                                .toSet()
                        }
                        
                        com.pelnotra.app.ui.screens.OnlineContentScreen(
                            searchQuery = onlineSearchQuery,
                            selectedPlatform = selectedPlatform,
                            searchResults = onlineSearchResults,
                            songsWithLinks = songsWithLinks,
                            totalPages = totalPages,
                            currentPage = currentPage,
                            loadingPageIndex = loadingPageIndex,
                            isInitialLoadingLinks = isInitialLoading,
                            isSearching = isOnlineSearching,
                            errorMessage = null,
                            currentSongId = viewModel.playerController.currentOnlineSong.collectAsState().value?.id,
                            isPlaying = isPlaying,
                            playablePlatforms = emptySet(),
                            favoritePlatforms = emptySet(),
                            loadingSongId = loadingSongId,
                            playableSongIds = playableSongIds,
                            lastSearchQuery = lastOnlineQuery,
                            lastSearchPlatform = lastOnlinePlatform,
                            debugLog = "",
                            onQueryChange = { onlineSearchQuery = it },
                            onPlatformChange = { platform ->
                                // 切换平台
                                selectedPlatform = platform
                                viewModel.searchOnline(onlineSearchQuery, com.pelnotra.app.data.api.Platform.NETEASE)
                            },
                            onSearch = {
                                viewModel.searchOnline(onlineSearchQuery, selectedPlatform)
                            },
                            onTrackClick = { song ->
                                viewModel.playOnlineSongWithLinks(song)
                            },
                            onPlayPauseClick = {
                                if (isPlaying) viewModel.pause() else viewModel.resume()
                            },
                            onTogglePlayablePlatform = { /* 不显示弹窗 */ },
                            onToggleFavoritePlatform = { /* 不显示弹窗 */ },
                            onNextPageClick = {
                                // 加载下一页
                                viewModel.loadSongsWithLinksPage(viewModel.currentPage.value + 1)
                            },
                            onPageClick = { page ->
                                // 跳转指定页
                                viewModel.loadSongsWithLinksPage(page)
                            },
                            onCancelLoading = {
                                // 取消加载
                                viewModel.cancelLoadingPage()
                            },
                            onRetry = {
                                // 重试当前搜索
                                viewModel.searchOnline(onlineSearchQuery, selectedPlatform)
                            },
                            onAccountClick = {
                                // 跳转到设置页
                                navController.navigate(Screen.Settings.route)
                            }
                        )
                    }

                    composable(Screen.WebDav.route) {
                        com.pelnotra.app.ui.screens.WebDavScreen(
                            viewModel = viewModel,
                            navController = navController
                        )
                    }
                    composable(Screen.WebDavLogin.route) {
                        com.pelnotra.app.ui.screens.WebDavLoginScreen(
                            viewModel = viewModel,
                            navController = navController
                        )
                    }
                    composable(Screen.WebDavFolder.route) { backStackEntry ->
                        val serverId = backStackEntry.arguments?.getString("serverId") ?: ""
                        val folderPath = backStackEntry.arguments?.getString("folderPath") ?: "/"
                        com.pelnotra.app.ui.screens.WebDavFolderScreen(
                            viewModel = viewModel,
                            navController = navController,
                            serverId = serverId,
                            folderPath = java.net.URLDecoder.decode(folderPath, "UTF-8")
                        )
                    }
                }
            }
            
            // Mini Player 浮动在 Scaffold 之上
            AnimatedVisibility(
                visible = showMiniPlayer,
                enter = fadeIn(animationSpec = tween(200)) + slideInVertically(
                    animationSpec = tween(200),
                    initialOffsetY = { it }
                ),
                exit = fadeOut(animationSpec = tween(200)) + slideOutVertically(
                    animationSpec = tween(200),
                    targetOffsetY = { it }
                )
            ) {
                // LTR is forced here for the same reason as the bottom bar. The enter and exit
                // animations slide by the player's own full height over 200 ms while fading.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    MiniPlayer(
                        viewModel = viewModel,
                        onClick = { navController.navigate(Screen.NowPlaying.route) }
                    )
                }
            }
            
            // 更新弹窗
            updateAvailable?.let { versionInfo ->
                UpdateDialog(
                    versionInfo = versionInfo,
                    currentVersion = currentVersion,
                    onDismiss = { viewModel.clearUpdateInfo() },
                    onIgnoreVersion = { viewModel.ignoreVersion(versionInfo) }
                )
            }
            
            // 公告弹窗
            if (showAnnouncementDialog && latestAnnouncement != null) {
                // The `!!` relies on the null check just above, since a delegated property cannot
                // be smart-cast. Only onConfirm calls ignoreAnnouncement, so dismissing leaves the
                // announcement eligible to show again. Both paths refresh the unread count only
                // when logged in.
                AnnouncementDialog(
                    announcement = latestAnnouncement!!,
                    onDismiss = {
                        showAnnouncementDialog = false
                        // 登录后才检查 poll
                        if (viewModel.isLoggedIn.value) {
                            viewModel.fetchUnreadCount()
                        }
                    },
                    onConfirm = {
                        showAnnouncementDialog = false
                        latestAnnouncement?.let { viewModel.ignoreAnnouncement(it.id) }
                        // 登录后才检查 poll
                        if (viewModel.isLoggedIn.value) {
                            viewModel.fetchUnreadCount()
                        }
                    }
                )
            }

            // Poll 投票弹窗
            activePoll?.let { poll ->
                PollDialog(
                    poll = poll,
                    onSubmit = { optionId -> viewModel.submitPollVote(poll.id, optionId) },
                    onDismiss = { viewModel.dismissPoll() },
                    isSubmitting = isPollSubmitting
                )
            }
        }
    }
    
    // 根据导航模式选择布局
    if (useDrawerNav) {
        // Drawer swipe gestures are turned off on NowPlaying, so a horizontal drag on the player
        // screen does not open the drawer.
        ModalNavigationDrawer(
            drawerContent = {
                DrawerContent(
                    currentRoute = currentRoute,
                    showOnlineTab = showOnlineTab,
                    showSearchTab = showSearchTab,
                    showWebDavTab = showWebDavTab,
                    onNavigate = { route ->
                        scope.launch {
                            // close() suspends until the drawer animation ends, so navigation only
                            // starts once the drawer is fully shut.
                            drawerState.close()
                            navController.navigate(route) {
                                // Same back stack rules as the bottom bar, so switching between
                                // drawer and bottom navigation keeps tab state behaving the same
                                // way.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                )
            },
            drawerState = drawerState,
            gesturesEnabled = currentRoute != Screen.NowPlaying.route
        ) {
            mainContent()
        }
    } else {
        mainContent()
    }
}
