/*
 * Binds the online search screen to the view model. Screen state is read from view model flows as
 * Compose state. User actions become calls on the view model, its player controller or the
 * navigation controller. Any emission from those flows recomposes invoke and hands the screen
 * fresh values. The drawer callback comes from the caller and is passed through as is, possibly
 * null. The bottom padding becomes a bottom-only modifier on the screen.
 */
package com.pelnotra.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotra.app.ui.screens.OnlineScreen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * Keeps no state beyond these constructor values, so the same instance can serve every
 * recomposition of the destination.
 */
internal class OnlineEntryContent(
    private val viewModel: MusicViewModel,
    private val onOpenDrawer: (() -> Unit)?,
    private val bottomPadding: Dp,
    private val navController: NavHostController
) {
    /**
     * The parameters match the animated scope and back stack entry that a navigation destination's
     * content receives, so an instance can be called from there.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each delegated read subscribes this composition to one flow. The currently playing song,
        // further down, is collected inline in the argument list in the same way.
        val searchQuery by viewModel.onlineSearchQuery.collectAsState()
        val searchResults by viewModel.onlineSearchResults.collectAsState()
        val platform by viewModel.selectedPlatform.collectAsState()
        val isSearching by viewModel.isOnlineSearching.collectAsState()
        val isLoadingMore by viewModel.isLoadingMore.collectAsState()
        val hasMoreResults by viewModel.hasMoreResults.collectAsState()
        val searchError by viewModel.onlineError.collectAsState()
        val useAggregateSearch by viewModel.useAggregateSearch.collectAsState()
        val topLists by viewModel.topLists.collectAsState()
        val isLoadingTopList by viewModel.isLoadingTopList.collectAsState()
        // Until the playlists flow first emits, the screen receives an empty list instead of
        // waiting.
        val currentPlaylists by viewModel.onlinePlaylists.collectAsState(initial = emptyList())

        // onSongClick queues the searchResults read in this composition, with the quality current
        // at click time. onOpenPlaylist opens the playlists screen, where playlists are created.
        // Top lists open TopListDetail through the same createRoute call as the
        // standalone handler.
        OnlineScreen(
            searchQuery = searchQuery,
            searchResults = searchResults,
            selectedPlatform = platform,
            isSearching = isSearching,
            isLoadingMore = isLoadingMore,
            hasMoreResults = hasMoreResults,
            searchError = searchError,
            playlists = currentPlaylists,
            useAggregateSearch = useAggregateSearch,
            topLists = topLists,
            isLoadingTopList = isLoadingTopList,
            onSearchQueryChange = { viewModel.setOnlineSearchQuery(it) },
            onSearch = { viewModel.searchOnline() },
            onPlatformSelected = { viewModel.setSelectedPlatform(it) },
            onToggleAggregateSearch = { viewModel.setUseAggregateSearch(it) },
            onSongClick = { song ->
                viewModel.playerController.playOnlineSong(song, searchResults, viewModel.playbackQuality.value)
            },
            onAddSong = { song, playlist -> viewModel.addOnlineSongToPlaylist(song, playlist) },
            onOpenPlaylist = { navController.navigate(Screen.Playlist.route) },
            onLoadTopLists = { viewModel.loadTopLists() },
            onLoadMore = { viewModel.loadMoreSearchResults() },
            onDownloadSong = { song, quality -> viewModel.downloadSong(song, quality) },
            onCheckDownloadQualities = { song -> viewModel.checkAvailableQualities(song) },
            isDownloaded = { song -> viewModel.isDownloaded(song) },
            onBatchDownload = { songs, quality -> viewModel.batchDownload(songs, quality) },
            onBatchDownloadAutoBest = { songs -> viewModel.batchDownloadAutoBest(songs) },
            onTopListClick = { topList ->
                navController.navigate(Screen.TopListDetail.createRoute(topList.id, topList.name, topList.updateFrequency))
            },
            onOpenDrawer = onOpenDrawer,
            currentPlayingSong = viewModel.playerController.currentOnlineSong.collectAsState().value,
            modifier = Modifier.padding(bottom = bottomPadding)
        )
    }
}
