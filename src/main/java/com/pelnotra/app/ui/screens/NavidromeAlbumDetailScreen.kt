/*
 * Shows one Navidrome album. It reads albumId and albumName from the current back stack entry,
 * loads that album's songs through the view model, and lists them under a header. The header
 * appears only when the album is found among the view model's loaded albums; otherwise the title
 * falls back to the albumName argument. Both the header's play action and each row play songs with
 * the loaded song list as the queue.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * Navidrome 专辑详情：专辑头部与歌曲列表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NavidromeAlbumDetailScreen(viewModel: MusicViewModel, navController: NavHostController) {
    val albumId = navController.currentBackStackEntry?.arguments?.getString("albumId") ?: ""
    val albumName = navController.currentBackStackEntry?.arguments?.getString("albumName") ?: ""
    // The album is looked up in navidromeAlbums rather than fetched. If it is not in that list,
    // the album is null, no header is shown, and the title comes from the albumName argument.
    val album = viewModel.navidromeAlbums.collectAsState().value.find { it.id == albumId }
    val songs by viewModel.navidromeAlbumSongs.collectAsState()
    val currentSong by viewModel.currentNavidromeSong.collectAsState()
    // Songs without a coverArtId get a null cover URL.
    val getSongCover = { song: com.pelnotra.app.data.entity.NavidromeSong -> song.coverArtId?.let { viewModel.getNavidromeCoverUrl(it) } }

    // Keyed on albumId, so the songs reload only when the id changes and not on every
    // recomposition.
    LaunchedEffect(albumId) { viewModel.loadNavidromeAlbumSongs(albumId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(album?.name ?: albumName) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            album?.let {
                item {
                    // The header's play action starts the first song with the whole list as the
                    // queue. It does nothing while the list is empty.
                    NavidromeAlbumDetailHeader(it, { songs.firstOrNull()?.let { first -> viewModel.playNavidromeSong(first, songs) } }, viewModel::getNavidromeCoverUrl)(this)
                }
            }
            // Each row plays its own song, passing the full album song list along with it.
            items(count = songs.size, key = SongKeyAt(NavidromeSongIdKey, songs)) { index ->
                NavidromeSongRow(songs, index, currentSong, { viewModel.playNavidromeSong(it, songs) }, getSongCover)
            }
        }
    }
}
