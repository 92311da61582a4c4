/*
 * Browses the folders of one WebDAV config and plays the songs that a scan found there. The config
 * id comes from the back stack arguments and is matched against the view model's configs. After
 * that the screen only renders the view model's flows: path, listing, scanned songs, loading,
 * scanning, error, playing song and lyrics. Every move between folders, including the first load
 * and going up, goes through loadWebDavFiles, so the current path belongs to the view model and is
 * only read back here. A file in the listing can be played only if a scanned song has the same
 * file name.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.ui.components.LyricsView
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 浏览一个 WebDAV 配置的文件夹：进入文件夹、返回上级、扫描音乐并播放。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebDavBrowserScreen(viewModel: MusicViewModel, navController: NavHostController) {
    // -1 applies only when there is no back stack entry or no arguments; Bundle.getLong gives 0
    // for a missing key, so that case looks up id 0 instead.
    val configId = navController.currentBackStackEntry?.arguments?.getLong("configId") ?: -1L
    // The value is read on each recomposition, so config stays null until the configs arrive or
    // while no id matches. In that case the title reads "WebDAV", the root is "/" and nothing is
    // loaded.
    val config = viewModel.webDavConfigs.collectAsState().value.find { it.id == configId }
    val currentPath by viewModel.webDavCurrentPath.collectAsState()
    val items by viewModel.webDavItems.collectAsState()
    val songs by viewModel.webDavSongs.collectAsState()
    val isLoading by viewModel.webDavLoading.collectAsState()
    val isScanning by viewModel.webDavScanning.collectAsState()
    val error by viewModel.webDavError.collectAsState()
    val playing by viewModel.currentPlayingWebDavSong.collectAsState()
    val lyrics by viewModel.lyrics.collectAsState()
    val currentLyricIndex by viewModel.currentLyricIndex.collectAsState()
    // This is the upper bound for the ".." row below, and it is the folder that the first load
    // opens.
    val rootPath = config?.musicPath ?: "/"

    // The listing starts at the config's music folder once the config is known.
    LaunchedEffect(config?.id) {
        // The effect is keyed on the id alone, so it runs when the config first turns non-null or
        // changes to another id, but not when other fields of the config change.
        config?.let { viewModel.loadWebDavFiles(it.id, it.musicPath, false) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(config?.getDisplayName() ?: "WebDAV")
                        // This shows the path as the view model last set it, not as it was
                        // requested, so it changes when a load updates it.
                        Text(currentPath, style = MaterialTheme.typography.labelSmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    IconButton(onClick = { viewModel.scanWebDavMusic(configId) }, enabled = !isScanning) {
                        // The refresh button scans with the route's configId even while config is
                        // null. It is disabled during a scan so that only one scan is started from
                        // here at a time.
                        Icon(Icons.Default.Refresh, contentDescription = "扫描音乐")
                    }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The order of these item calls is the order on screen: now playing, then error, then
            // the spinner, then the ".." row, the listing and the scanned songs.
            playing?.let { song -> item { WebDavNowPlaying(song, lyrics, currentLyricIndex) } }
            error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            // A single spinner covers both a folder load and a scan.
            if (isLoading || isScanning) {
                item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
            }
            // Going up stops at the config's music folder.
            if (currentPath.trimEnd('/') != rootPath.trimEnd('/')) {
                // The comparison ignores trailing slashes, so "/music/" counts as the root
                // "/music". With the root "/", both sides trim to "" and no ".." row appears.
                item {
                    ListItem(
                        headlineContent = { Text("..") },
                        leadingContent = { Icon(Icons.Default.ArrowUpward, contentDescription = "上一级") },
                        modifier = Modifier.clickable {
                            // Example: "/music/rock/" trims to "/music/rock" and gives "/music".
                            // "/music" gives "", which becomes "/".
                            val parent = currentPath.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" }
                            viewModel.loadWebDavFiles(configId, parent, false)
                        }
                    )
                }
            }
            // Lazy list keys must be unique, so the listing must not repeat a path.
            items(items, key = { it.path }) { item ->
                // A file plays when the scan found it; folders open in place.
                val song = songs.find { it.fileName == item.name }
                // The match uses the name only and takes the first hit, so same-named files in
                // different folders resolve to the same scanned song.
                ListItem(
                    headlineContent = { Text(item.name) },
                    supportingContent = { if (!item.isDirectory) Text("${item.size} B") },
                    leadingContent = {
                        Icon(
                            when {
                                // The folder test comes first, so a folder whose name looks like
                                // audio still shows the folder icon.
                                item.isDirectory -> Icons.Default.Folder
                                item.isAudioFile() -> Icons.Default.MusicNote
                                else -> Icons.Default.InsertDriveFile
                            },
                            contentDescription = null
                        )
                    },
                    modifier = Modifier.clickable(enabled = item.isDirectory || song != null) {
                        // A file plays with the whole scanned list passed alongside it. When no
                        // song matched, the row stays disabled and the click never fires.
                        if (item.isDirectory) viewModel.loadWebDavFiles(configId, item.path, false)
                        else song?.let { viewModel.playWebDavSong(it, songs) }
                    }
                )
            }
            // The scanned songs follow the listing in the same LazyColumn, whichever folder is
            // open.
            if (songs.isNotEmpty()) {
                item { Text("扫描到 ${songs.size} 首歌曲", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(16.dp)) }
                // The "song_" prefix keeps these keys apart from the listing's path keys, even
                // when a fileUrl equals some item's path.
                items(songs, key = { "song_" + it.fileUrl }) { song ->
                    ListItem(
                        headlineContent = { Text(song.title) },
                        supportingContent = { Text("${song.artist} · ${song.album}") },
                        leadingContent = { Icon(Icons.Default.MusicNote, contentDescription = null) },
                        modifier = Modifier.clickable { viewModel.playWebDavSong(song, songs) }
                    )
                }
            }
        }
    }
}

/** 正在播放的 WebDAV 歌曲：封面、标签与歌词。 */
@Composable
private fun WebDavNowPlaying(song: WebDavSong, lyrics: List<com.pelnotra.app.data.entity.LyricLine>, currentLyricIndex: Int) {
    // This is the now-playing header that sits at the top of the list.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When there is no cover URL, both the image and its spacer are skipped, so the text
            // starts at the left edge.
            if (song.coverUrl.isNotEmpty()) {
                AsyncImage(
                    model = song.coverUrl,
                    contentDescription = "封面",
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
            }
            Column {
                Text(song.title, style = MaterialTheme.typography.titleMedium)
                Text(song.artist, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(song.album, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The lyrics pane has a fixed height of 160dp and appears only when there are lyrics. The
        // current line index is passed through unchanged.
        if (lyrics.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            LyricsView(lyrics = lyrics, currentIndex = currentLyricIndex, modifier = Modifier.fillMaxWidth().height(160.dp))
        }
    }
}
