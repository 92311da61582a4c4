/*
 * Builds the app's navigation host, which maps each `Screen` route to the composable that draws
 * it. Library lists, search state, playback flags and user-action callbacks arrive as parameters
 * from the caller and are handed down unchanged. The shared `MusicViewModel` and
 * `NavHostController` go to almost every screen, so screens can read state and move to other
 * routes themselves. Routes that carry arguments declare them with `navArgument`, which makes them
 * readable from the back stack entry. Every destination fades in and out, except NowPlaying, which
 * slides vertically.
 */
package com.pelnotra.app.ui.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.screens.AccountScreen
import com.pelnotra.app.ui.screens.AlbumDetailScreen
import com.pelnotra.app.ui.screens.ArtistDetailScreen
import com.pelnotra.app.ui.screens.DownloadScreen
import com.pelnotra.app.ui.screens.EqualizerScreen
import com.pelnotra.app.ui.screens.FloatingLyricsSettingsScreen
import com.pelnotra.app.ui.screens.MessagesScreen
import com.pelnotra.app.ui.screens.NavidromeAlbumDetailScreen
import com.pelnotra.app.ui.screens.NavidromeBrowserScreen
import com.pelnotra.app.ui.screens.NavidromeConfigEditScreen
import com.pelnotra.app.ui.screens.NavidromeScreen
import com.pelnotra.app.ui.screens.NowPlayingScreen
import com.pelnotra.app.ui.screens.PlaylistDetailScreen
import com.pelnotra.app.ui.screens.PlaylistScreen
import com.pelnotra.app.ui.screens.QueueScreen
import com.pelnotra.app.ui.screens.SearchScreen
import com.pelnotra.app.ui.screens.SettingsScreen
import com.pelnotra.app.ui.screens.TopListDetailScreen
import com.pelnotra.app.ui.screens.WebDavBrowserScreen
import com.pelnotra.app.ui.screens.WebDavScreen
import com.pelnotra.app.ui.theme.ThemeMode
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * Length in milliseconds of every transition in this graph, both the host-wide fades and
 * NowPlaying's slides, because `tween` counts its duration in milliseconds.
 */
private const val ANIM_DURATION = 150

/**
 * Holds no state of its own: the lists and flags come from the caller, so new values only reach
 * the screens when the caller passes them and this recomposes. `onOpenDrawer` is handed to screens
 * exactly as given, null included, and `bottomPadding` defaults to 0 dp.
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    songs: List<Song>,
    albums: List<Album>,
    artists: List<Artist>,
    currentSong: Song?,
    isPlaying: Boolean,
    searchQuery: String,
    searchResults: List<Song>,
    themeMode: ThemeMode,
    isScanning: Boolean,
    onSongClick: (Song) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onArtistClick: (Artist) -> Unit,
    onScanMusic: () -> Unit,
    onQueryChange: (String) -> Unit,
    onThemeModeChange: (ThemeMode) -> Unit,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleShuffle: () -> Unit,
    onToggleRepeat: () -> Unit,
    scanFolders: Set<String>,
    onAddFolder: () -> Unit,
    onRemoveFolder: (String) -> Unit,
    viewModel: MusicViewModel,
    bottomPadding: Dp = 0.dp,
    onOpenDrawer: (() -> Unit)? = null
) {
    // Library is the start destination, so it is the screen shown when the back stack holds
    // nothing else. The four transitions set here apply to every destination that does not set its
    // own.
    NavHost(
        navController = navController,
        startDestination = Screen.Library.route,
        modifier = Modifier.fillMaxSize(),
        enterTransition = { fadeIn(animationSpec = tween(ANIM_DURATION)) },
        exitTransition = { fadeOut(animationSpec = tween(ANIM_DURATION)) },
        popEnterTransition = { fadeIn(animationSpec = tween(ANIM_DURATION)) },
        popExitTransition = { fadeOut(animationSpec = tween(ANIM_DURATION)) }
    ) {
        composable(Screen.Library.route) {
            // `LibraryEntryContent` returns a content function rather than drawing directly. It is
            // called with this destination's `AnimatedContentScope` (`this`) and its
            // `NavBackStackEntry` (`it`), so the returned content runs inside this route's scope.
            LibraryEntryContent(
                viewModel = viewModel,
                songs = songs,
                albums = albums,
                artists = artists,
                currentSong = currentSong,
                isScanning = isScanning,
                onSongClick = onSongClick,
                onAlbumClick = onAlbumClick,
                onArtistClick = onArtistClick,
                onScanMusic = onScanMusic,
                onOpenDrawer = onOpenDrawer,
                bottomPadding = bottomPadding,
                navController = navController
            )(this, it)
        }

        composable(Screen.Search.route) {
            // The query and its results are held by the caller, and typing only reports through
            // `onQueryChange`. Search text therefore outlives this destination, and the results
            // shown always come back from the caller.
            SearchScreen(
                searchQuery = searchQuery,
                searchResults = searchResults,
                currentSong = currentSong,
                onSearchQueryChange = onQueryChange,
                onSongClick = onSongClick,
                onMenuClick = onOpenDrawer,
                bottomContentPadding = bottomPadding
            )
        }

        composable(Screen.Online.route) {
            // Uses the same two-step pattern as Library: it builds a content function, then calls
            // it with this destination's scope and back stack entry.
            OnlineEntryContent(viewModel, onOpenDrawer, bottomPadding, navController)(this, it)
        }

        // These argument names and types must match the placeholders in
        // Screen.TopListDetail.route; the id is text, as TopListItem.id is.
        composable(
            route = Screen.TopListDetail.route,
            arguments = listOf(
                navArgument("topListId") { type = NavType.StringType },
                navArgument("topListName") { type = NavType.StringType },
                navArgument("updateFrequency") { type = NavType.StringType }
            )
        ) {
            // Only the view model and controller are passed in; the three declared string
            // arguments travel on the back stack entry instead of as parameters.
            TopListDetailScreen(viewModel = viewModel, navController = navController)
        }

        composable(Screen.Playlist.route) {
            PlaylistScreen(
                viewModel = viewModel,
                onMenuClick = onOpenDrawer,
                bottomContentPadding = bottomPadding,
                navController = navController
            )
        }

        // `playlistId` is declared as a Long with no default, so a route to this destination must
        // carry a numeric id.
        composable(
            route = Screen.PlaylistDetail.route,
            arguments = listOf(navArgument("playlistId") { type = NavType.LongType })
        ) {
            // Unlike the playlist list, this screen gets the current song but no drawer callback
            // or bottom padding.
            PlaylistDetailScreen(
                viewModel = viewModel,
                currentSong = currentSong,
                navController = navController
            )
        }

        composable(Screen.Queue.route) {
            QueueScreen(viewModel = viewModel, navController = navController)
        }

        // `albumName` is a required string argument. The screen receives the whole song list
        // rather than a filtered one.
        composable(
            route = Screen.AlbumDetail.route,
            arguments = listOf(navArgument("albumName") { type = NavType.StringType })
        ) {
            AlbumDetailScreen(
                songs = songs,
                currentSong = currentSong,
                navController = navController,
                viewModel = viewModel
            )
        }

        // Gets both the full song and album lists alongside the required `artistName` argument.
        composable(
            route = Screen.ArtistDetail.route,
            arguments = listOf(navArgument("artistName") { type = NavType.StringType })
        ) {
            ArtistDetailScreen(
                songs = songs,
                albums = albums,
                currentSong = currentSong,
                navController = navController,
                viewModel = viewModel
            )
        }

        // The only destination that receives theme, scan-folder and scan callbacks. `songCount` is
        // read from `songs.size` on each recomposition, so it follows the caller's list, for
        // example 0 before any scan.
        composable(Screen.Settings.route) {
            SettingsScreen(
                viewModel = viewModel,
                themeMode = themeMode,
                onThemeModeChange = onThemeModeChange,
                onScanMusic = onScanMusic,
                isScanning = isScanning,
                songCount = songs.size,
                scanFolders = scanFolders,
                onAddFolder = onAddFolder,
                onRemoveFolder = onRemoveFolder,
                onMenuClick = onOpenDrawer,
                bottomPadding = bottomPadding,
                navController = navController
            )
        }

        // Account takes only the view model and controller and declares no route arguments.
        composable(Screen.Account.route) {
            AccountScreen(viewModel = viewModel, navController = navController)
        }

        // NowPlaying uses slide transitions
        composable(
            route = Screen.NowPlaying.route,
            enterTransition = { slideInVertically(animationSpec = tween(ANIM_DURATION), initialOffsetY = { it }) },
            exitTransition = { fadeOut(animationSpec = tween(ANIM_DURATION)) },
            popEnterTransition = { fadeIn(animationSpec = tween(ANIM_DURATION)) },
            popExitTransition = { slideOutVertically(animationSpec = tween(ANIM_DURATION), targetOffsetY = { it }) }
        ) {
            // On entry the screen starts one full height below and slides up to 0; for example, on
            // a 2000 px tall host it moves from y=2000 to 0 over 150 ms. When popped it slides
            // back down by the same height. Covering screens above it fade. It is the only
            // destination given `isPlaying` and the playback callbacks.
            NowPlayingScreen(
                viewModel = viewModel,
                currentSong = currentSong,
                isPlaying = isPlaying,
                onPlayPause = onPlayPause,
                onSkipNext = onSkipNext,
                onSkipPrevious = onSkipPrevious,
                onSeek = onSeek,
                onToggleShuffle = onToggleShuffle,
                onToggleRepeat = onToggleRepeat,
                navController = navController
            )
        }

        // Download, Equalizer, Messages and FloatingLyricsSettings take no route arguments and get
        // only the view model and controller.
        composable(Screen.Download.route) {
            DownloadScreen(viewModel = viewModel, navController = navController)
        }

        composable(Screen.Equalizer.route) {
            EqualizerScreen(viewModel = viewModel, navController = navController)
        }

        composable(Screen.Messages.route) {
            MessagesScreen(viewModel = viewModel, navController = navController)
        }

        composable(Screen.FloatingLyricsSettings.route) {
            FloatingLyricsSettingsScreen(viewModel = viewModel, navController = navController)
        }

        // Like the other top-level screens, WebDav gets the drawer callback and bottom padding,
        // which its detail routes do not.
        composable(Screen.WebDav.route) {
            WebDavScreen(viewModel = viewModel, onMenuClick = onOpenDrawer, bottomPadding = bottomPadding, navController = navController)
        }

        // WebDavConfigEdit and WebDavBrowser both read a Long configId under the same argument
        // name.
        // A new config is opened without configId: -1 stands for it.
        composable(
            route = Screen.WebDavConfigEdit.route,
            arguments = listOf(navArgument("configId") { type = NavType.LongType; defaultValue = -1L })
        ) { entry ->
            WebDavConfigEditEntryContent(viewModel, navController)(this, entry)
        }

        // Here `configId` has no default, so a browser route must always name a config. The config
        // editor's route, by contrast, may leave it out and get -1.
        composable(
            route = Screen.WebDavBrowser.route,
            arguments = listOf(navArgument("configId") { type = NavType.LongType })
        ) {
            WebDavBrowserScreen(viewModel = viewModel, navController = navController)
        }

        // Navidrome Screens
        composable(Screen.Navidrome.route) {
            // The Navidrome routes follow the same pattern as WebDav: a config list, an editor and
            // a browser keyed by `configId`.
            NavidromeScreen(viewModel = viewModel, navController = navController)
        }

        composable(
            route = Screen.NavidromeConfigEdit.route,
            arguments = listOf(navArgument("configId") { type = NavType.LongType; defaultValue = -1L })
        ) {
            // Defaulting `configId` to -1 lets this route open with no id, just as for WebDav
            // config edit. Unlike that route, the screen here is drawn directly rather than
            // through an entry-content function.
            NavidromeConfigEditScreen(viewModel = viewModel, navController = navController)
        }

        composable(
            route = Screen.NavidromeBrowser.route,
            arguments = listOf(navArgument("configId") { type = NavType.LongType })
        ) {
            // `configId` is required here, with no fallback.
            NavidromeBrowserScreen(viewModel = viewModel, navController = navController)
        }

        // Both `albumId` and `albumName` are required strings. The id is text, so it is not parsed
        // as a number.
        composable(
            route = Screen.NavidromeAlbumDetail.route,
            arguments = listOf(
                navArgument("albumId") { type = NavType.StringType },
                navArgument("albumName") { type = NavType.StringType }
            )
        ) {
            // The album id and name reach this screen only through the back stack entry, since
            // neither is passed as a parameter.
            NavidromeAlbumDetailScreen(viewModel = viewModel, navController = navController)
        }
    }
}
