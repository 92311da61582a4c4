package com.pelnotra.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.navigation.BatchDownloadAction
import com.pelnotra.app.ui.navigation.BatchDownloadAutoBestAction
import com.pelnotra.app.ui.navigation.CheckAvailableQualities
import com.pelnotra.app.ui.navigation.IsDownloadedCheck
import com.pelnotra.app.ui.navigation.PlayOnlineSongAction
import com.pelnotra.app.ui.navigation.PopBackStackAction
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * The TopListDetail destination: reads the list's id, name and update frequency from the route,
 * loads the list's songs and shows them in TopListDetailScreen.
 */
@Composable
fun TopListDetailScreen(viewModel: MusicViewModel, navController: NavHostController) {
    val arguments = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments
    // The id is read as text whatever type the route declares for it.
    val topListId = arguments?.get("topListId")?.toString() ?: ""
    // Navigation decodes the %-escapes; the "+" that URLEncoder gives a space is turned back here.
    val topListName = arguments?.getString("topListName")?.replace('+', ' ') ?: ""
    val updateFrequency = arguments?.getString("updateFrequency")?.replace('+', ' ') ?: ""
    val songs by viewModel.topListSongs.collectAsState()
    val isLoading by viewModel.isLoadingTopList.collectAsState()
    val currentOnlineSong by viewModel.playerController.currentOnlineSong.collectAsState()
    val onlinePlaylists by viewModel.onlinePlaylists.collectAsState(initial = emptyList())

    LaunchedEffect(topListId) { viewModel.loadTopListSongs(topListId) }

    TopListDetailScreen(
        topListName = topListName,
        topListUpdateFrequency = updateFrequency.ifEmpty { null },
        songs = songs,
        isLoading = isLoading,
        currentPlayingSong = currentOnlineSong,
        onBack = PopBackStackAction(navController),
        onSongClick = PlayOnlineSongAction(viewModel, songs),
        onAddToPlaylist = { playlistId, song -> viewModel.addOnlineSongToPlaylist(playlistId, song) },
        onlinePlaylists = onlinePlaylists,
        onCreatePlaylist = { navController.navigate(Screen.Playlist.route) },
        onDownload = com.pelnotra.app.ui.navigation.DownloadSongAction(viewModel),
        onCheckQualities = CheckAvailableQualities(viewModel),
        isDownloaded = IsDownloadedCheck(viewModel),
        onBatchDownload = BatchDownloadAction(viewModel),
        onBatchDownloadAutoBest = BatchDownloadAutoBestAction(viewModel)
    )
}

/** Play-all of the header card: starts the list at its first song; an empty list plays nothing. */
internal class PlayAllAction(
    private val songs: List<OnlineSong>,
    private val onSongClick: (OnlineSong) -> Unit
) : () -> Unit {
    override fun invoke() {
        songs.firstOrNull()?.let(onSongClick)
    }
}
