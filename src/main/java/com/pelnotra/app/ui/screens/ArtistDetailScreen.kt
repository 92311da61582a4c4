package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.components.AlbumItem
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * The songs of the artist named in the route, with that artist's albums above them; a tap plays
 * the artist's songs from that song, an album opens its detail.
 */
@Composable
fun ArtistDetailScreen(
    songs: List<Song>,
    albums: List<Album>,
    currentSong: Song?,
    navController: NavHostController,
    viewModel: MusicViewModel
) {
    val artistName = rememberRouteArgument(navController, "artistName")
    val artistSongs = remember(songs, artistName) { songs.filter { it.artist == artistName } }
    val artistAlbums = remember(albums, artistSongs) { albums.filter { album -> artistSongs.any { it.album == album.name } } }
    SongListDetail(
        title = artistName,
        songs = artistSongs,
        currentSong = currentSong,
        onBack = { navController.popBackStack() },
        onPlay = { song -> viewModel.playSong(song, artistSongs) }
    ) {
        if (artistAlbums.isNotEmpty()) {
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 8.dp)) {
                    items(artistAlbums, key = { it.id }) { album ->
                        Box(modifier = Modifier.width(150.dp)) {
                            AlbumItem(album = album, onClick = { navController.navigate(Screen.AlbumDetail.createRoute(album.name)) })
                        }
                    }
                }
            }
        }
    }
}
