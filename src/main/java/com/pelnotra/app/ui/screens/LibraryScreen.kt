package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.R
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.components.AddToPlaylistDialog
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 本地音乐库: songs, albums and artists tabs over the scanned library, filtered by a local query.
 * LibraryEntryContent passes the full set of callbacks; NavGraph's own call passes viewModel,
 * onMenuClick, bottomContentPadding and navController, so the others have defaults.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    songs: List<Song>,
    albums: List<Album>,
    artists: List<Artist>,
    currentSong: Song?,
    isScanning: Boolean,
    onSongClick: (Song) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onArtistClick: (Artist) -> Unit,
    onScanMusic: () -> Unit,
    playlists: List<Playlist> = emptyList(),
    onCreatePlaylist: (String, String) -> Unit = { _, _ -> },
    onAddSongsToPlaylist: (Long, List<Song>) -> Unit = LibraryScreenIgnoreSongs,
    onNavigateToPlaylist: () -> Unit = {},
    onOpenDrawer: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    viewModel: MusicViewModel? = null,
    onMenuClick: (() -> Unit)? = null,
    bottomContentPadding: Dp = 0.dp,
    navController: NavHostController? = null
) {
    var selectedTab by rememberSaveable { mutableStateOf(0) }
    val searchQuery = remember { mutableStateOf("") }
    val isMultiSelectMode = remember { mutableStateOf(false) }
    val selectedSongs = remember { mutableStateOf(setOf<Long>()) }
    val songToAdd = remember { mutableStateOf<Song?>(null) }
    var showMultiAddDialog by remember { mutableStateOf(false) }
    var showCreateDialog by remember { mutableStateOf(false) }

    val query = searchQuery.value.trim()
    val filteredSongs = remember(songs, query) {
        songs.filter { query.isEmpty() || it.title.contains(query, true) || it.artist.contains(query, true) || it.album.contains(query, true) }
    }
    val filteredAlbums = remember(albums, query) {
        albums.filter { query.isEmpty() || it.name.contains(query, true) || it.artist.contains(query, true) }
    }
    val filteredArtists = remember(artists, query) {
        artists.filter { query.isEmpty() || it.name.contains(query, true) }
    }
    val exitMultiSelect = {
        isMultiSelectMode.value = false
        selectedSongs.value = emptySet()
    }

    Column(modifier = modifier.padding(bottom = bottomContentPadding).fillMaxSize()) {
        TopAppBar(
            title = {
                Text(if (isMultiSelectMode.value) "已选择 ${selectedSongs.value.size} 首" else stringResource(R.string.library))
            },
            navigationIcon = {
                if (isMultiSelectMode.value) {
                    IconButton(onClick = exitMultiSelect) { Icon(Icons.Default.Close, contentDescription = "Cancel") }
                } else {
                    DrawerIconContent(onOpenDrawer ?: onMenuClick)()
                }
            },
            actions = {
                if (isMultiSelectMode.value) {
                    TextButton(onClick = { showMultiAddDialog = true }, enabled = selectedSongs.value.isNotEmpty()) {
                        Text("添加到歌单")
                    }
                } else {
                    IconButton(onClick = onNavigateToPlaylist) {
                        Icon(Icons.Default.QueueMusic, contentDescription = stringResource(R.string.playlists))
                    }
                    IconButton(onClick = { showCreateDialog = true }) {
                        Icon(Icons.Default.Add, contentDescription = "Create Playlist")
                    }
                    IconButton(onClick = { selectedTab = 0; isMultiSelectMode.value = true }) {
                        Icon(Icons.Default.Checklist, contentDescription = "Multi-select")
                    }
                    if (isScanning) {
                        CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), strokeWidth = 2.dp)
                    } else {
                        IconButton(onClick = onScanMusic) {
                            Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.scan_music))
                        }
                    }
                }
            }
        )

        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = LibrarySearchQueryChanged(searchQuery),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text(stringResource(R.string.search)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = { LibrarySearchClearButton(searchQuery)() },
            singleLine = true
        )

        TabRow(selectedTabIndex = selectedTab) {
            listOf(R.string.songs, R.string.albums, R.string.artists).forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(stringResource(title)) }
                )
            }
        }

        if (songs.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center
            ) {
                Text(stringResource(R.string.no_songs_found), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onScanMusic, enabled = !isScanning) {
                    Text(stringResource(if (isScanning) R.string.scanning else R.string.scan_music))
                }
            }
        } else {
            Box(modifier = Modifier.fillMaxSize()) {
                when (selectedTab) {
                    0 -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(
                            count = filteredSongs.size,
                            key = LibraryItemKeyAt(LibrarySongIdSelector, filteredSongs),
                            contentType = LibraryItemContentTypeAt(LibraryItemDefaultContentType, filteredSongs)
                        ) { index ->
                            LibrarySongRow(filteredSongs, index, currentSong, onSongClick, isMultiSelectMode, selectedSongs, songToAdd)
                        }
                    }
                    1 -> {
                        val albumItem = AlbumGridItem(filteredAlbums, onAlbumClick)
                        LazyVerticalGrid(columns = GridCells.Adaptive(150.dp), modifier = Modifier.fillMaxSize()) {
                            items(
                                count = filteredAlbums.size,
                                key = AlbumKeyAt(AlbumIdSelector, filteredAlbums),
                                span = AlbumSpanAt({ _, _ -> GridItemSpan(1) }, filteredAlbums),
                                contentType = AlbumContentTypeAt(NullContentType, filteredAlbums)
                            ) { index ->
                                with(albumItem) { Item(index) }
                            }
                        }
                    }
                    else -> {
                        val artistItem = ArtistListItem(filteredArtists, onArtistClick)
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(
                                count = filteredArtists.size,
                                key = ArtistKeyAt(ArtistIdSelector, filteredArtists),
                                contentType = ArtistContentTypeAt(NullContentType, filteredArtists)
                            ) { index ->
                                with(artistItem) { Item(index) }
                            }
                        }
                    }
                }
            }
        }
    }

    // One song from its row's add button, or the selected songs of multi-select mode.
    val pendingSong = songToAdd.value
    if (pendingSong != null || showMultiAddDialog) {
        val dismiss = {
            songToAdd.value = null
            showMultiAddDialog = false
        }
        AddToPlaylistDialog(
            playlists = playlists,
            onDismiss = dismiss,
            onSelect = { playlist ->
                val chosen = pendingSong?.let { listOf(it) } ?: songs.filter { it.id in selectedSongs.value }
                onAddSongsToPlaylist(playlist.id, chosen)
                if (pendingSong == null) exitMultiSelect()
                dismiss()
            },
            onCreate = { showCreateDialog = true }
        )
    }

    if (showCreateDialog) {
        CreatePlaylistDialog(
            onDismiss = { showCreateDialog = false },
            onCreate = { name, description ->
                onCreatePlaylist(name, description)
                showCreateDialog = false
            }
        )
    }
}

/** 新建歌单: a name (required) and an optional description. */
@Composable
internal fun CreatePlaylistDialog(onDismiss: () -> Unit, onCreate: (String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建歌单") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("歌单名称") }, singleLine = true)
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("描述（可选）") })
            }
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.trim(), description.trim()) }, enabled = name.isNotBlank()) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
