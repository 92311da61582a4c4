package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.theme.appleMusicRed
import com.pelnotra.app.ui.viewmodel.MusicViewModel
import java.net.URLDecoder

/**
 * The songs of the album named in the route. NavGraph passes the whole library, so the list is
 * filtered here; a tap plays the album's songs from that song.
 */
@Composable
fun AlbumDetailScreen(
    songs: List<Song>,
    currentSong: Song?,
    navController: NavHostController,
    viewModel: MusicViewModel
) {
    val albumName = rememberRouteArgument(navController, "albumName")
    val albumSongs = remember(songs, albumName) { songs.filter { it.album == albumName } }
    SongListDetail(
        title = albumName,
        songs = albumSongs,
        currentSong = currentSong,
        onBack = { navController.popBackStack() },
        onPlay = { song -> viewModel.playSong(song, albumSongs) }
    )
}

/**
 * Reads a string argument of the current destination. Screen.createRoute encodes it with
 * URLEncoder (a space becomes "+"), so it is decoded the same way.
 */
@Composable
internal fun rememberRouteArgument(navController: NavHostController, name: String): String =
    remember(navController) {
        URLDecoder.decode(navController.currentBackStackEntry?.arguments?.getString(name) ?: "", "UTF-8")
    }

/** A detail page: back, title, the song count with 播放全部, then the songs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SongListDetail(
    title: String,
    songs: List<Song>,
    currentSong: Song?,
    onBack: () -> Unit,
    onPlay: (Song) -> Unit,
    header: LazyListScope.() -> Unit = {}
) {
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
            }
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            header()
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("共 ${songs.size} 首歌曲", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(
                        onClick = { songs.firstOrNull()?.let(onPlay) },
                        enabled = songs.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(containerColor = appleMusicRed)
                    ) {
                        Icon(Icons.Default.PlayArrow, contentDescription = null)
                        Text("播放全部")
                    }
                }
            }
            items(songs, key = { it.id }) { song ->
                LocalSongRow(song, isCurrent = currentSong?.id == song.id) { onPlay(song) }
            }
        }
    }
}
