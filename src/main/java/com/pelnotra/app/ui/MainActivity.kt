/*
 * Starts the music app's UI and keeps a login heartbeat running. The activity asks only for the
 * permissions still missing, turns a picked document tree into a file path for the scan folders,
 * and puts MainScreen inside the theme chosen in MusicViewModel. MainScreen collects the view
 * model's flows as Compose state. It places NavGraph in a Scaffold, with the bottom bar, a
 * floating MiniPlayer, and the update, announcement and poll dialogs above it, and wraps all of it
 * in a ModalNavigationDrawer when the navigation mode is "drawer". Data moves down from the view
 * model's flows, and user actions go back as calls on the view model, its playerController or the
 * navController.
 */
package com.pelnotra.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import com.pelnotra.app.ui.components.AnnouncementDialog
import com.pelnotra.app.ui.components.DrawerContent
import com.pelnotra.app.ui.components.MiniPlayer
import com.pelnotra.app.ui.components.PollDialog
import com.pelnotra.app.ui.components.UpdateDialog
import com.pelnotra.app.ui.navigation.NavGraph
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.theme.MusicPlayerTheme
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * The launcher: asks for the audio and notification permissions, lends MainScreen a folder picker
 * for the scan folders, and shows it in the chosen theme.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the instance to this activity, so it survives configuration changes; the
     * folder picker callback, the heartbeat loop and MainScreen all share it.
     */
    private val viewModel: MusicViewModel by viewModels()

    /**
     * Launchers are registered as field initializers because registerForActivityResult must run
     * before the activity reaches STARTED.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // The picker answers a tree URI; the scan folders are file paths.
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { treeUriToPath(it) }?.let { viewModel.addScanFolder(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From Android 13 (TIRAMISU), reading audio needs READ_MEDIA_AUDIO, and posting
        // notifications needs a runtime grant; older versions use the single storage permission.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Only ungranted permissions are requested; on API 33 with audio already granted, only
        // POST_NOTIFICATIONS goes out, and with nothing missing no dialog appears.
        val missing = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray())
        // While the app is in front and logged in, a heartbeat every HEARTBEAT_INTERVAL_MS.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block when the activity falls below STARTED and
            // restarts it on return, so no heartbeats go out in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest cancels the running while loop whenever isLoggedIn emits again;
                // that cancellation, usually inside delay, is the only way the loop ends, because
                // loggedIn is fixed for each emission. For example, a true emission sends at 0 s,
                // 30 s and 60 s, and a false emission at 45 s stops it.
                viewModel.isLoggedIn.collectLatest { loggedIn ->
                    while (loggedIn) {
                        // The first heartbeat goes out immediately after login or return to the
                        // foreground, and later ones follow each delay.
                        viewModel.sendHeartbeat()
                        delay(HEARTBEAT_INTERVAL_MS)
                    }
                }
            }
        }
        setContent {
            // Collecting themeMode here means a theme change recomposes the whole tree under
            // MusicPlayerTheme.
            val themeMode by viewModel.themeMode.collectAsState()
            MusicPlayerTheme(themeMode) {
                // Passing null to the picker gives it no starting location.
                MainScreen(viewModel = viewModel, onAddFolder = { folderPicker.launch(null) })
            }
        }
    }

    /** "primary:Music" is the Music folder of the built-in storage; another volume's id names its mount. */
    private fun treeUriToPath(uri: Uri): String? {
        // A tree document id has the form "volume:path", and limit = 2 keeps any later colons in
        // the path. An id without a colon returns null, so the picker callback adds nothing; for
        // example, "primary:Music/Rock" splits into "primary" and "Music/Rock".
        val (volume, path) = DocumentsContract.getTreeDocumentId(uri).split(":", limit = 2).takeIf { it.size == 2 } ?: return null
        // A non-primary id such as "ABCD-1234:Music" maps to "/storage/ABCD-1234/Music".
        val root = if (volume == "primary") Environment.getExternalStorageDirectory().path else "/storage/$volume"
        // trimEnd drops the trailing slash left by an empty path, so "primary:" gives the bare
        // storage root.
        return "$root/$path".trimEnd('/')
    }

    private companion object {
        /**
         * 30 000 ms, so one heartbeat every 30 seconds.
         */
        const val HEARTBEAT_INTERVAL_MS = 30_000L
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: MusicViewModel,
    onAddFolder: () -> Unit
) {
    // The remembered controller and its back-stack state drive which route is current, and the
    // route decides whether the bar, the mini player and drawer gestures are shown.
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The route is null until the graph sets its first destination; later uses fall back to
    // Library.
    val currentRoute = navBackStackEntry?.destination?.route
    val songs by viewModel.songs.collectAsState()
    val albums by viewModel.albums.collectAsState()
    val artists by viewModel.artists.collectAsState()
    // There is one current-song flow per source; if any of them is non-null, the mini player
    // shows.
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
    
    // A non-null updateAvailable opens UpdateDialog below, and clearUpdateInfo or ignoreVersion
    // closes it.
    val updateAvailable by viewModel.updateAvailable.collectAsState()
    val currentVersion by viewModel.currentVersion.collectAsState()
    
    // 导航模式
    val navigationMode by viewModel.navigationMode.collectAsState()
    // The drawer state exists in both modes, but onOpenDrawer is handed to NavGraph only in drawer
    // mode.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    
    // Only the exact string "drawer" picks drawer mode; any other value keeps the bottom bar.
    val useDrawerNav = navigationMode == "drawer"

    val showBottomBar = currentRoute != Screen.NowPlaying.route
    // Both the bar and the mini player hide on NowPlaying, so opening that screen from MiniPlayer
    // removes both.
    val showMiniPlayer = (currentSong != null || currentOnlineSong != null || currentWebDavSong != null) && 
                         currentRoute != Screen.NowPlaying.route
    
    // The online tab needs both a login and the setting, so logging out hides it even when it is
    // enabled.
    val showOnlineTab = isLoggedIn && onlineEnabled
    val showWebDavTab = webDavEnabled
    val showSearchTab = searchTabEnabled

    // 公告弹窗
    val latestAnnouncement by viewModel.latestAnnouncement.collectAsState()
    // This is plain remember state, so recreating the activity resets it; the effect keyed on
    // latestAnnouncement then decides again whether to show the dialog.
    var showAnnouncementDialog by remember { mutableStateOf(false) }

    val activePoll by viewModel.activePoll.collectAsState()
    val isPollSubmitting by viewModel.isPollSubmitting.collectAsState()

    // 首次加载公告和未读数
    LaunchedEffect(Unit) {
        // Runs once when MainScreen enters composition. isLoggedIn is read a single time here, so
        // a later login does not trigger this fetch.
        viewModel.fetchLatestAnnouncement()
        // 登录后才获取未读数
        if (viewModel.isLoggedIn.value) {
            viewModel.fetchUnreadCount()
        }
    }

    // 检查是否需要显示公告
    LaunchedEffect(latestAnnouncement) {
        // Re-runs on every new announcement but only ever sets the flag to true; the dialog
        // callbacks are what clear it.
        latestAnnouncement?.let { announcement ->
            if (viewModel.shouldShowAnnouncement(announcement.id)) {
                showAnnouncementDialog = true
            }
        }
    }
    
    // 如果搜索标签被隐藏且当前在搜索页面，跳转回音乐库
    LaunchedEffect(showSearchTab, currentRoute) {
        // Keying on both values catches the tab being disabled while Search is open and a
        // navigation to Search while it is hidden. launchSingleTop stops a second Library entry
        // from stacking if Library is already on top.
        if (!showSearchTab && currentRoute == Screen.Search.route) {
            navController.navigate(Screen.Library.route) {
                launchSingleTop = true
            }
        }
    }

    // 主内容
    val mainContent: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                bottomBar = {
                    // 抽屉模式下不显示底部导航栏
                    // The layout direction is forced to LTR so the items keep the order given
                    // by bottomNavOrder even under a right-to-left locale.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        // The bar gets State objects rather than plain values, and currentRoute
                        // falls back to Library while the back stack is empty.
                        BottomBarContent(
                            useDrawerNav = useDrawerNav,
                            showBottomBar = showBottomBar,
                            bottomNavOrder = viewModel.bottomNavOrder.collectAsState(),
                            currentRoute = currentRoute ?: Screen.Library.route,
                            showSearchTab = showSearchTab,
                            showOnlineTab = showOnlineTab,
                            showWebDavTab = showWebDavTab,
                            navController = navController,
                            currentSong = viewModel.playerController.currentSong.collectAsState(),
                            currentOnlineSong = viewModel.playerController.currentOnlineSong.collectAsState(),
                            currentWebDavSong = viewModel.playerController.currentWebDavSong.collectAsState()
                        ).Content()
                    }
                }
            ) { paddingValues ->
                // Tapping a song queues the whole library list. Tapping an album or artist
                // opens its detail screen.
                NavGraph(
                    navController = navController,
                    songs = songs, 
                    albums = albums, 
                    artists = artists, 
                    currentSong = currentSong, 
                    isPlaying = isPlaying,
                    searchQuery = searchQuery, 
                    searchResults = searchResults, 
                    themeMode = themeMode,
                    isScanning = isScanning, 
                    onSongClick = { s -> viewModel.playSong(s, songs) },
                    onAlbumClick = { a -> navController.navigate(Screen.AlbumDetail.createRoute(a.name)) },
                    onArtistClick = { a -> navController.navigate(Screen.ArtistDetail.createRoute(a.name)) },
                    onScanMusic = { viewModel.scanMusic() },
                    onQueryChange = { viewModel.setSearchQuery(it) },
                    onThemeModeChange = { viewModel.setThemeMode(it) },
                    onPlayPause = { viewModel.playerController.playPause() },
                    onSkipNext = { viewModel.playerController.skipToNext() },
                    onSkipPrevious = { viewModel.playerController.skipToPrevious() },
                    onSeek = { viewModel.playerController.seekTo(it) },
                    onToggleShuffle = { viewModel.playerController.toggleShuffle() },
                    onToggleRepeat = { viewModel.playerController.toggleRepeat() },
                    scanFolders = scanFolders, 
                    onAddFolder = onAddFolder,
                    onRemoveFolder = viewModel::removeScanFolder,
                    viewModel = viewModel,
                    bottomPadding = paddingValues.calculateBottomPadding(),
                    // 抽屉导航
                    onOpenDrawer = if (useDrawerNav) { { scope.launch { drawerState.open() } } } else null
                )
            }
            
            // Mini Player 浮动在 Scaffold 之上
            AnimatedVisibility(
                visible = showMiniPlayer,
                // MiniPlayer only moves left and up from where it starts: above the bar's end.
                modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = 80.dp),
                enter = fadeIn(animationSpec = tween(200)) + slideInVertically(
                    animationSpec = tween(200),
                    initialOffsetY = { it }
                ),
                exit = fadeOut(animationSpec = tween(200)) + slideOutVertically(
                    animationSpec = tween(200),
                    targetOffsetY = { it }
                )
            ) {
                // The same forced LTR as the bar keeps MiniPlayer's BottomEnd position and
                // movement from mirroring.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    MiniPlayer(
                        playerController = viewModel.playerController,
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
                // The !! relies on the null check just above; a delegated property cannot be
                // smart-cast.
                AnnouncementDialog(
                    announcement = latestAnnouncement!!,
                    onDismiss = {
                        showAnnouncementDialog = false
                        // 登录后才检查 poll
                        if (viewModel.isLoggedIn.value) {
                            // Dismiss only hides the dialog and never calls ignoreAnnouncement, so
                            // the same announcement can show again the next time it loads.
                            viewModel.fetchUnreadCount()
                        }
                    },
                    onConfirm = {
                        showAnnouncementDialog = false
                        latestAnnouncement?.let { viewModel.ignoreAnnouncement(it.id) }
                        // 登录后才检查 poll
                        if (viewModel.isLoggedIn.value) {
                            // Confirm records the id through ignoreAnnouncement, and then both
                            // paths refresh the unread count only for a logged-in user.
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
        // The drawer only wraps the same mainContent; navController and the dialog flag live above
        // this branch, so switching modes keeps them.
        ModalNavigationDrawer(
            drawerContent = {
                DrawerContent(
                    currentRoute = currentRoute ?: Screen.Library.route,
                    showOnlineTab = showOnlineTab,
                    showSearchTab = showSearchTab,
                    showWebDavTab = showWebDavTab,
                    onNavigate = DrawerRouteNavigator(scope, navController, drawerState)
                )
            },
            drawerState = drawerState,
            gesturesEnabled = currentRoute != Screen.NowPlaying.route
        ) {
            mainContent()
        }
    } else {
        // Switching modes moves mainContent to a different call site, so state remembered inside
        // it is created anew.
        mainContent()
    }
}
