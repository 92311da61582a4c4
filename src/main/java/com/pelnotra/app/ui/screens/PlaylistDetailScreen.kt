/*
 * Shows one playlist's detail screen. The route's playlistId selects the playlist name, its local
 * songs and its online songs from MusicViewModel flows. A shared search query filters both lists,
 * which helper builders emit into one LazyColumn, local songs first. Online songs support a
 * selection mode keyed by "platform_id" strings. The batch download dialog turns those keys back
 * into OnlineSong objects, refreshes the download quota and queues at most the remaining quota; a
 * quota overrun reported by that dialog opens a second dialog.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotra.app.data.entity.OnlinePlaylistSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.navigation.BatchDownloadAction
import com.pelnotra.app.ui.navigation.BatchDownloadAutoBestAction
import com.pelnotra.app.ui.navigation.IsDownloadedCheck
import com.pelnotra.app.ui.navigation.PlayFirstAvailableAction
import com.pelnotra.app.ui.navigation.PlayOnlineSongAction
import com.pelnotra.app.ui.navigation.PopBackStackAction
import com.pelnotra.app.ui.navigation.RemoveOnlineSongFromPlaylistAction
import com.pelnotra.app.ui.navigation.RemoveSongFromPlaylistAction
import com.pelnotra.app.ui.theme.appleMusicRed
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 歌单详情: the playlist's local songs, then its online songs, both filtered by the in-playlist
 * search. The playlist id comes from this destination's route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(
    viewModel: MusicViewModel,
    currentSong: Song?,
    navController: NavHostController
) {
    // The id comes from the back stack entry acting as ViewModelStoreOwner. If the owner is not a
    // NavBackStackEntry or has no arguments, the id falls back to 0L and every lookup below runs
    // with 0.
    val playlistId = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getLong("playlistId") ?: 0L
    val playlists by viewModel.allPlaylists.collectAsState(initial = emptyList())
    // playlist stays null until allPlaylists emits an entry with this id, so the title shows empty
    // text until then.
    val playlist = playlists.find { it.id == playlistId }
    // remember(playlistId) keeps the same Flow across recompositions, so collectAsState does not
    // restart each time. localSongs stays a State object, which is what PlaySongAction and
    // PlayFirstAvailableAction receive.
    val localSongs = remember(playlistId) { viewModel.getSongsInPlaylist(playlistId) }.collectAsState(initial = emptyList())
    val onlineSongs by remember(playlistId) { viewModel.getOnlineSongsInPlaylist(playlistId) }.collectAsState(initial = emptyList<OnlinePlaylistSong>())
    // Online rows are converted to OnlineSong for playback and batch download; this mapping runs
    // again on every recomposition.
    val onlineSongsList = onlineSongs.map { it.toOnlineSong() }

    val showSearch = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val isSelectionMode = remember { mutableStateOf(false) }
    // Keys are "platform_id" strings matching the filter in the batch dialog below; the set is
    // emptied whenever selection mode ends.
    val selectedSongs = remember { mutableStateOf<Set<String>>(emptySet()) }
    var showBatchDownloadDialog by remember { mutableStateOf(false) }
    var showQuotaExceededDialog by remember { mutableStateOf(false) }
    // These two values only feed QuotaExceededDialog. They live at screen level, so the quota
    // dialog does not depend on the batch dialog's state.
    var quotaExceededRemaining by remember { mutableStateOf(0) }
    var quotaExceededRequested by remember { mutableStateOf(0) }

    // The query applies only while the search bar is shown. Hiding search drops the filter without
    // clearing the typed text, so reopening brings the old query back. Example: " jay " trims to
    // "jay" and matches an artist "Jay Chou" case-insensitively.
    val query = if (showSearch.value) searchQuery.value.trim() else ""
    val filteredLocalSongs = localSongs.value.filter {
        query.isEmpty() || it.title.contains(query, true) || it.artist.contains(query, true) || it.album.contains(query, true)
    }
    // Filtering runs on the OnlinePlaylistSong rows, not on onlineSongsList. The list therefore
    // shows only filtered rows, while play and batch download work from the full converted list.
    val filteredOnlineSongs = onlineSongs.filter {
        query.isEmpty() || it.name.contains(query, true) || it.artist.contains(query, true) || it.album.contains(query, true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isSelectionMode.value) "已选择 ${selectedSongs.value.size} 首" else playlist?.name ?: "") },
                navigationIcon = {
                    if (isSelectionMode.value) {
                        // Leaving selection mode also empties the set, so the next time selection
                        // mode opens nothing is checked.
                        IconButton(onClick = { isSelectionMode.value = false; selectedSongs.value = emptySet() }) {
                            Icon(Icons.Default.Close, contentDescription = "退出多选")
                        }
                    } else {
                        IconButton(onClick = PopBackStackAction(navController)) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                        }
                    }
                },
                actions = {
                    if (isSelectionMode.value) {
                        // This opens the batch dialog below, which is composed only while the
                        // selection is non-empty.
                        IconButton(onClick = { showBatchDownloadDialog = true }, enabled = selectedSongs.value.isNotEmpty()) {
                            Icon(Icons.Default.DownloadForOffline, contentDescription = "批量下载")
                        }
                    } else {
                        IconButton(onClick = { showSearch.value = !showSearch.value }) { SearchToggleIcon(showSearch)() }
                        // Play-all receives both the converted online list and the local State;
                        // which song it starts from is decided inside PlayFirstAvailableAction.
                        IconButton(onClick = PlayFirstAvailableAction(viewModel, onlineSongsList, localSongs)) {
                            Icon(Icons.Default.PlayArrow, contentDescription = "播放全部")
                        }
                        // Selection is offered only when the unfiltered playlist has online songs,
                        // because the batch download maps selections against the online list only.
                        if (onlineSongs.isNotEmpty()) {
                            IconButton(onClick = { isSelectionMode.value = true }) {
                                Icon(Icons.Default.Checklist, contentDescription = "多选")
                            }
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            AnimatedVisibility(visible = showSearch.value) {
                SearchTextField(searchQuery).run { invoke() }
            }
            // The hint depends on the filtered lists, so it also appears when a search matches
            // nothing. The LazyColumn below is still composed, just empty.
            if (filteredLocalSongs.isEmpty() && filteredOnlineSongs.isEmpty()) {
                Text("暂无歌曲", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Each helper returns a LazyListScope extension that is invoked with this. Local
                // items are added first and online items follow them in the same list.
                FilteredLocalSongsContent(
                    filteredLocalSongs,
                    currentSong,
                    com.pelnotra.app.ui.navigation.PlaySongAction(viewModel, localSongs),
                    RemoveSongFromPlaylistAction(viewModel, playlistId)
                )(this)
                PlaylistDetailScreenOnlineSongsContent(
                    filteredOnlineSongs,
                    PlayOnlineSongAction(viewModel, onlineSongsList),
                    RemoveOnlineSongFromPlaylistAction(viewModel, playlistId),
                    IsDownloadedCheck(viewModel),
                    isSelectionMode,
                    selectedSongs
                )(this)
            }
        }
    }

    // 批量下载: the first selected song's qualities stand for the batch, as in TopListDetailScreen.
    if (showBatchDownloadDialog && selectedSongs.value.isNotEmpty()) {
        val context = LocalContext.current
        // Keys are matched against the full online list. A selected key whose song is no longer in
        // the playlist is silently dropped.
        val selectedSongsList = onlineSongsList.filter { "${it.platform}_${it.id}" in selectedSongs.value }
        // remember keeps one QuotaManager while the dialog stays composed. remainingQuota starts
        // from the cached or default value and changes only if the refresh succeeds.
        val quotaManager = remember { com.pelnotra.app.data.download.QuotaManager(context) }
        var remainingQuota by remember { mutableStateOf(quotaManager.getCachedOrDefaultQuotaInfo().remaining) }
        var availableQualities by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
        var isCheckingQualities by remember { mutableStateOf(true) }
        // LaunchedEffect(Unit) runs once for each time the dialog enters composition. The quota
        // refresh completes before the quality probe starts, and isCheckingQualities becomes false
        // once both calls return, even if no quality was found.
        LaunchedEffect(Unit) {
            quotaManager.refreshQuotaInfo().onSuccess { remainingQuota = it.remaining }
            selectedSongsList.firstOrNull()?.let { availableQualities = viewModel.checkAvailableQualities(it) }
            isCheckingQualities = false
        }
        // finish closes the dialog and leaves selection mode. The three download paths call it,
        // but onDismiss does not, so dismissing keeps the current selection.
        val finish = {
            showBatchDownloadDialog = false
            isSelectionMode.value = false
            selectedSongs.value = emptySet()
        }
        // Every download path sends selectedSongsList.take(remainingQuota), so requests beyond the
        // quota are cut off. With 12 songs selected and 5 remaining, only the first 5 in playlist
        // order are queued.
        com.pelnotra.app.ui.components.BatchDownloadDialog(
            songs = selectedSongsList,
            availableQualities = availableQualities,
            isLoading = isCheckingQualities,
            remainingQuota = remainingQuota,
            onDownloadQuality = { BatchDownloadAction(viewModel)(selectedSongsList.take(remainingQuota), it); finish() },
            onAutoBest = { BatchDownloadAutoBestAction(viewModel)(selectedSongsList.take(remainingQuota)); finish() },
            onDownload320 = { BatchDownloadAction(viewModel)(selectedSongsList.take(remainingQuota), "320k"); finish() },
            onQuotaExceeded = { remaining, requested ->
                quotaExceededRemaining = remaining
                quotaExceededRequested = requested
                showQuotaExceededDialog = true
            },
            onDismiss = { showBatchDownloadDialog = false }
        )
    }

    // 配额超限Dialog
    if (showQuotaExceededDialog) {
        // Both buttons only close this dialog; the batch dialog's state is left as it was.
        com.pelnotra.app.ui.components.QuotaExceededDialog(
            remainingQuota = quotaExceededRemaining,
            requestedCount = quotaExceededRequested,
            onDismiss = { showQuotaExceededDialog = false },
            onConfirm = { showQuotaExceededDialog = false }
        )
    }
}

/** A local song of the playlist; the current song is tinted. */
@Composable
internal fun LocalSongItem(
    song: Song,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    // Tapping the row runs onClick, while the trailing button runs onRemove on its own, so
    // removing a song does not also play it.
    ListItem(
        headlineContent = { Text(song.title, color = if (isPlaying) appleMusicRed else MaterialTheme.colorScheme.onSurface) },
        supportingContent = { Text(song.artist) },
        trailingContent = {
            IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, contentDescription = "移除") }
        },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    )
}

/** An online song of the playlist, with the downloaded badge and, in selection mode, a checkbox. */
@Composable
internal fun OnlinePlaylistSongItem(
    song: OnlinePlaylistSong,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onSelectionToggle: () -> Unit,
    isDownloaded: Boolean
) {
    // In selection mode a row tap toggles the checkbox instead of playing, and the remove button
    // is hidden so nothing can be deleted mid-selection. The downloaded badge shows in both modes.
    ListItem(
        headlineContent = { Text(song.name) },
        supportingContent = { Text(song.artist) },
        leadingContent = if (isSelectionMode) {
            { Checkbox(checked = isSelected, onCheckedChange = { onSelectionToggle() }) }
        } else null,
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isDownloaded) Icon(Icons.Default.CheckCircle, contentDescription = "已下载", tint = appleMusicRed)
                if (!isSelectionMode) {
                    IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, contentDescription = "移除") }
                }
            }
        },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier.fillMaxWidth().clickable(onClick = if (isSelectionMode) onSelectionToggle else onClick)
    )
}
