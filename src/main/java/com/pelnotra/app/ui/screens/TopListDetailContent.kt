/*
 * Shows one chart's songs as a top bar, a spinner or empty placeholder, and a lazy list of rows,
 * with dialogs for adding to playlists, picking a download quality and warning about quota drawn
 * on top. TopListDetailScreen holds all the screen state: the song targeted by a single action,
 * the selection set keyed by "platform_id" strings, the remaining quota and one flag per dialog.
 * Each dialog shows while its target is non-null or its flag is set, and clears that state when it
 * closes. TopListSongItem keeps only its own menu flag and reports taps through callbacks, which
 * the screen turns into selection toggles, playback or dialog targets.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.pelnotra.app.ui.theme.appleMusicRed
import kotlinx.coroutines.launch

/**
 * Songs are matched by id and platform together everywhere: the playing highlight, the scroll
 * target and the selection keys. Two songs that share an id on different platforms therefore stay
 * distinct. onCheckQualities is a suspend function called inside LaunchedEffect, so it runs in the
 * composition's coroutine and is cancelled when its dialog leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopListDetailScreen(
    topListName: String,
    topListUpdateFrequency: String?,
    songs: List<com.pelnotra.app.data.entity.OnlineSong>,
    isLoading: Boolean,
    currentPlayingSong: com.pelnotra.app.data.entity.OnlineSong? = null,
    onBack: () -> Unit,
    onSongClick: (com.pelnotra.app.data.entity.OnlineSong) -> Unit,
    onAddToPlaylist: (Long, com.pelnotra.app.data.entity.OnlineSong) -> Unit,
    onlinePlaylists: List<com.pelnotra.app.data.entity.Playlist>,
    onCreatePlaylist: () -> Unit,
    onDownload: (com.pelnotra.app.data.entity.OnlineSong, String) -> Unit = { _, _ -> },
    onCheckQualities: suspend (com.pelnotra.app.data.entity.OnlineSong) -> List<Pair<String, String>> = { emptyList() },
    isDownloaded: (com.pelnotra.app.data.entity.OnlineSong) -> Boolean = { false },
    onBatchDownload: (List<com.pelnotra.app.data.entity.OnlineSong>, String) -> Unit = { _, _ -> },
    onBatchDownloadAutoBest: (List<com.pelnotra.app.data.entity.OnlineSong>) -> Unit = { _ -> }
) {
    // Needed only to build the QuotaManager below.
    val context = LocalContext.current
    
    // 添加到歌单相关状态
    var songToAdd by remember { mutableStateOf<com.pelnotra.app.data.entity.OnlineSong?>(null) }
    
    // 下载歌曲相关状态
    var songToDownload by remember { mutableStateOf<com.pelnotra.app.data.entity.OnlineSong?>(null) }
    // Shared by the single and batch download dialogs, and emptied by either dialog's onDismiss.
    // Because of that, a dialog opened later starts without the previous song's options.
    var availableQualities by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Set true just before onCheckQualities is awaited and false after it returns, so the open
    // dialog can show a loading state.
    var isCheckingQualities by remember { mutableStateOf(false) }
    
    // 批量操作状态
    var isSelectionMode by remember { mutableStateOf(false) }
    // Holds "platform_id" strings rather than song objects, so row membership is a set lookup. For
    // example, a song with platform p and id 42 has the key "p_42". Every place that builds a key
    // must use this same format, or rows, select-all and the batch filters stop matching.
    var selectedSongs by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Each batch dialog shows only while its flag is set and the selection is non-empty.
    var showBatchAddToPlaylistDialog by remember { mutableStateOf(false) }
    var showBatchDownloadDialog by remember { mutableStateOf(false) }
    
    // Shared with the LazyColumn so that scrollToCurrentSong can move the list from outside it.
    val listState = rememberLazyListState()
    // animateScrollToItem is a suspend call triggered from a click handler, so it needs a scope
    // tied to this composition.
    val coroutineScope = rememberCoroutineScope()
    
    // 配额管理器
    val quotaManager = remember { com.pelnotra.app.data.download.QuotaManager(context) }
    // Remembered once per composition, so there is a number to show at once, before the refresh in
    // the LaunchedEffect below completes.
    val cachedQuota = remember { quotaManager.getCachedOrDefaultQuotaInfo() }
    // Caps how many songs each batch download action sends, through take(remainingQuota), and is
    // shown by both download dialogs.
    var remainingQuota by remember { mutableStateOf(cachedQuota.remaining) }
    
    // 配额超限Dialog
    var showQuotaExceededDialog by remember { mutableStateOf(false) }
    // These two values are written just before showQuotaExceededDialog is set. The single-song
    // path reports 0 remaining and 1 requested, and the batch path passes through what its dialog
    // reports.
    var quotaExceededRemaining by remember { mutableStateOf(0) }
    var quotaExceededRequested by remember { mutableStateOf(0) }
    
    // 首次加载时刷新配额
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition. Only a success
        // updates remainingQuota; on failure the cached or default value stays.
        quotaManager.refreshQuotaInfo().onSuccess { quotaInfo ->
            remainingQuota = quotaInfo.remaining
        }
    }
    
    // 滚动到当前播放歌曲的位置
    fun scrollToCurrentSong() {
        // Does nothing when no song is playing. It also does nothing when the playing song is not
        // in this chart, because indexOfFirst then returns -1.
        if (currentPlayingSong != null) {
            val index = songs.indexOfFirst { 
                it.id == currentPlayingSong.id && it.platform == currentPlayingSong.platform 
            }
            if (index >= 0) {
                coroutineScope.launch {
                    // For example, the third song (index 2) scrolls to list item 3.
                    listState.animateScrollToItem(index + 1)
                }
            }
        }
    }
    
    // The body picks exactly one of three states: loading, empty or list. The dialogs after the
    // Scaffold are composed over whichever state is shown.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { 
                    if (isSelectionMode) {
                        // Counts selection keys, not rows.
                        Text("已选择 ${selectedSongs.size} 首")
                    } else {
                        Column {
                            Text(topListName)
                            // The second line is omitted when no update frequency is given.
                            topListUpdateFrequency?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (isSelectionMode) {
                                // In selection mode the back arrow leaves selection and clears it
                                // instead of navigating, so a second press is needed to go back.
                                isSelectionMode = false
                                selectedSongs = emptySet()
                            } else {
                                onBack()
                            }
                        }
                    ) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    // 批量操作按钮
                    if (isSelectionMode) {
                        // Toggles between all and none by comparing counts. For example, with 10
                        // songs, 10 selected clears the set, while 7 selected selects all 10.
                        TextButton(
                            onClick = {
                                if (selectedSongs.size == songs.size) {
                                    selectedSongs = emptySet()
                                } else {
                                    selectedSongs = songs.map { "${it.platform}_${it.id}" }.toSet()
                                }
                            }
                        ) {
                            Text(
                                if (selectedSongs.size == songs.size) "取消全选" else "全选"
                            )
                        }
                        
                        IconButton(
                            onClick = {
                                if (selectedSongs.isNotEmpty()) {
                                    // The button is already disabled when nothing is selected;
                                    // this check repeats that guard inside the click.
                                    showBatchAddToPlaylistDialog = true
                                }
                            },
                            enabled = selectedSongs.isNotEmpty()
                        ) {
                            Icon(Icons.Default.PlaylistAdd, contentDescription = "添加")
                        }
                        
                        IconButton(
                            onClick = {
                                if (selectedSongs.isNotEmpty()) {
                                    // Opening this dialog also starts the quality check for the
                                    // first selected song, further down.
                                    showBatchDownloadDialog = true
                                }
                            },
                            enabled = selectedSongs.isNotEmpty()
                        ) {
                            Icon(Icons.Default.DownloadForOffline, contentDescription = "下载")
                        }
                    } else if (songs.isNotEmpty()) {
                        // Entering selection mode preselects every song, so the user deselects
                        // rather than picks. The button appears only when there are songs.
                        IconButton(
                            onClick = {
                                isSelectionMode = true
                                selectedSongs = songs.map { 
                                    "${it.platform}_${it.id}" 
                                }.toSet()
                            }
                        ) {
                            Icon(
                                Icons.Default.Checklist,
                                contentDescription = "批量选择"
                            )
                        }
                    }
                    
                    IconButton(
                        onClick = { scrollToCurrentSong() }
                    ) {
                        // Shown in both modes; it does nothing when the playing song is not in
                        // this list.
                        Icon(
                            Icons.Default.MyLocation,
                            contentDescription = "定位"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { paddingValues ->
        if (isLoading) {
            // Loading is checked first, so an empty list that is still loading shows the spinner
            // rather than the empty message.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = appleMusicRed)
            }
        } else if (songs.isEmpty()) {
            // Reached only when loading has finished and there are no songs.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Default.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "暂无歌曲",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else {
            // Uses the remembered listState so that the locate button can scroll it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                state = listState
            ) {
                // The header card is item 0, so a song's row is item index + 1.
                item { TopListHeaderCard(songs, onSongClick)(this) }
                // The number shown is index + 1, so the ranks read from 1 and the first three rows
                // get the accent color.
                itemsIndexed(songs) { index, song ->
                    val songKey = "${song.platform}_${song.id}"
                    // isDownloaded is called for each row whenever it recomposes, so the menu
                    // label follows the caller's current answer.
                    TopListSongItem(
                        index = index + 1,
                        song = song,
                        isPlaying = currentPlayingSong?.id == song.id && 
                                   currentPlayingSong?.platform == song.platform,
                        isSelectionMode = isSelectionMode,
                        isSelected = songKey in selectedSongs,
                        onClick = { 
                            if (isSelectionMode) {
                                // Assigns a new set rather than changing the old one, which is
                                // what makes the state change and trigger recomposition.
                                selectedSongs = if (songKey in selectedSongs) {
                                    selectedSongs - songKey
                                } else {
                                    selectedSongs + songKey
                                }
                            } else {
                                // Outside selection mode a row tap goes straight to playback
                                // through the caller.
                                onSongClick(song) 
                            }
                        },
                        onAddToPlaylist = { songToAdd = song },
                        onDownload = { 
                            songToDownload = song
                        },
                        isDownloaded = isDownloaded(song)
                    )
                }
            }
        }
    }
    
    // 添加到歌单Dialog
    songToAdd?.let { song ->
        com.pelnotra.app.ui.components.AddToPlaylistDialog(
            playlists = onlinePlaylists,
            onDismiss = { songToAdd = null },
            onSelect = { playlist ->
                onAddToPlaylist(playlist.id, song)
                songToAdd = null
            },
            onCreate = {
                songToAdd = null
                onCreatePlaylist()
            }
        )
    }
    
    // 批量添加到歌单Dialog
    if (showBatchAddToPlaylistDialog && selectedSongs.isNotEmpty()) {
        // Recomputed whenever the selection set changes. The result follows the chart's order, not
        // the order in which songs were tapped.
        val selectedSongsList = remember(selectedSongs) {
            songs.filter { 
                "${it.platform}_${it.id}" in selectedSongs 
            }
        }
        // Choosing a playlist calls onAddToPlaylist once per selected song, then closes the dialog
        // and leaves selection mode. Choosing create closes only the dialog, so the selection is
        // still there when the user comes back.
        com.pelnotra.app.ui.components.AddToPlaylistDialog(
            playlists = onlinePlaylists,
            onDismiss = { showBatchAddToPlaylistDialog = false },
            onSelect = { playlist ->
                selectedSongsList.forEach { song ->
                    onAddToPlaylist(playlist.id, song)
                }
                showBatchAddToPlaylistDialog = false
                isSelectionMode = false
                selectedSongs = emptySet()
            },
            onCreate = {
                showBatchAddToPlaylistDialog = false
                onCreatePlaylist()
            },
            message = "添加 ${selectedSongsList.size} 首歌曲到歌单"
        )
    }
    
    // 单首下载Dialog
    songToDownload?.let { song ->
        LaunchedEffect(song) {
            // Keyed on song, so opening the dialog for a different song starts a new check.
            isCheckingQualities = true
            // The result replaces the shared list, which the batch dialog also reads.
            availableQualities = onCheckQualities(song)
            isCheckingQualities = false
        }
        
        // onSelect only forwards the chosen quality; the dialog stays open until onDismiss clears
        // songToDownload and the quality list. The quota warning from here always reports 0
        // remaining and 1 requested, whatever remainingQuota holds.
        com.pelnotra.app.ui.components.DownloadQualityDialog(
            song = song,
            availableQualities = availableQualities,
            isCheckingQualities = isCheckingQualities,
            isDownloaded = isDownloaded(song),
            remainingQuota = remainingQuota,
            onDismiss = { 
                songToDownload = null
                availableQualities = emptyList()
            },
            onSelect = { quality ->
                onDownload(song, quality)
            },
            onQuotaExceeded = {
                quotaExceededRemaining = 0
                quotaExceededRequested = 1
                showQuotaExceededDialog = true
            }
        )
    }
    
    // 批量下载音质选择Dialog
    if (showBatchDownloadDialog && selectedSongs.isNotEmpty()) {
        // Same filter as the batch add dialog, keeping the chart's order.
        val selectedSongsList = remember(selectedSongs) {
            songs.filter { 
                "${it.platform}_${it.id}" in selectedSongs 
            }
        }
        
        // 以第一首歌曲的可用音质作为批量下载的音质选项
        LaunchedEffect(Unit) {
            // Keyed on Unit, so it runs once each time this dialog enters composition, not when
            // the selection changes while it is open.
            isCheckingQualities = true
            selectedSongsList.firstOrNull()?.let { firstSong ->
                availableQualities = onCheckQualities(firstSong)
            }
            isCheckingQualities = false
        }
        
        // Every download action sends selectedSongsList.take(remainingQuota). For example, with 12
        // songs selected and 5 left, the first 5 in chart order are sent. Each action then closes
        // the dialog and leaves selection mode. onDownload320 passes the fixed quality string
        // "320k".
        com.pelnotra.app.ui.components.BatchDownloadDialog(
            songs = selectedSongsList,
            availableQualities = availableQualities,
            isLoading = isCheckingQualities,
            remainingQuota = remainingQuota,
            onDownloadQuality = { selectedQuality ->
                onBatchDownload(selectedSongsList.take(remainingQuota), selectedQuality)
                showBatchDownloadDialog = false
                isSelectionMode = false
                selectedSongs = emptySet()
            },
            onAutoBest = {
                onBatchDownloadAutoBest(selectedSongsList.take(remainingQuota))
                showBatchDownloadDialog = false
                isSelectionMode = false
                selectedSongs = emptySet()
            },
            onDownload320 = {
                onBatchDownload(selectedSongsList.take(remainingQuota), "320k")
                showBatchDownloadDialog = false
                isSelectionMode = false
                selectedSongs = emptySet()
            },
            onQuotaExceeded = { remaining, requested ->
                quotaExceededRemaining = remaining
                quotaExceededRequested = requested
                showQuotaExceededDialog = true
            },
            onDismiss = { 
                showBatchDownloadDialog = false
                availableQualities = emptyList()
            }
        )
    }
    
    // 配额超限Dialog
    if (showQuotaExceededDialog) {
        // Both buttons only close the dialog; the counts shown are those stored when the quota was
        // exceeded.
        com.pelnotra.app.ui.components.QuotaExceededDialog(
            remainingQuota = quotaExceededRemaining,
            requestedCount = quotaExceededRequested,
            onDismiss = { showQuotaExceededDialog = false },
            onConfirm = { showQuotaExceededDialog = false }
        )
    }
}

/**
 * Draws one list row. index is the 1-based rank to display, and apart from the menu flag every
 * behavior comes from the callbacks. The same onClick serves the row, the checkbox and the menu's
 * play item.
 */
@Composable
internal fun TopListSongItem(
    index: Int,
    song: com.pelnotra.app.data.entity.OnlineSong,
    isPlaying: Boolean = false,
    isSelectionMode: Boolean = false,
    isSelected: Boolean = false,
    onClick: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownload: () -> Unit = {},
    isDownloaded: Boolean = false
) {
    // Used only to build the cover image request.
    val context = LocalContext.current
    // Remembered separately for each row, so opening one row's menu leaves the others closed.
    var showMenu by remember { mutableStateOf(false) }
    
    // clickable comes before background and padding, so the whole padded row responds to taps. The
    // playing row gets an 8% accent tint.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(
                if (isPlaying) appleMusicRed.copy(alpha = 0.08f) else Color.Transparent
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 选择模式下的复选框
        if (isSelectionMode) {
            // The checkbox calls the row's onClick, so ticking the box and tapping the row toggle
            // the selection in the same way.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { onClick() }
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        
        // 序号或播放图标
        if (isPlaying) {
            // The play icon takes the number's place at the same 32dp width, which keeps the
            // covers and titles lined up across rows.
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = "正在播放",
                modifier = Modifier.width(32.dp),
                tint = appleMusicRed
            )
        } else {
            // Ranks 1 to 3 use the accent color; every other rank uses the muted variant color.
            Text(
                text = "$index",
                modifier = Modifier.width(32.dp),
                color = if (index <= 3) appleMusicRed else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
        }
        
        Spacer(modifier = Modifier.width(12.dp))
        
        // 封面图片
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // Cropped to fill the 50dp rounded box; the surfaceVariant background shows until the
            // image loads.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(song.getCoverUrl())
                    .crossfade(true)
                    .build(),
                contentDescription = song.album,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        
        Spacer(modifier = Modifier.width(12.dp))
        
        // 歌曲信息
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // The Column's weight(1f) gives the text whatever width the fixed-size parts leave, so
            // long titles end in an ellipsis and the menu button stays visible.
            Text(
                text = song.name,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = if (isPlaying) FontWeight.SemiBold else FontWeight.Normal
                ),
                color = if (isPlaying) appleMusicRed else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = song.artist,
                style = MaterialTheme.typography.bodyMedium,
                color = if (isPlaying) appleMusicRed.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        
        // 更多操作按钮
        Box {
            // Wrapped in a Box together with the DropdownMenu so that the menu opens next to this
            // button.
            IconButton(onClick = { showMenu = true }) {
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = "更多",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false }
            ) {
                // Calls the row's onClick, so in selection mode "play" toggles the selection
                // instead of playing.
                DropdownMenuItem(
                    text = { Text("播放") },
                    leadingIcon = { Icon(Icons.Default.PlayArrow, null) },
                    onClick = {
                        onClick()
                        showMenu = false
                    }
                )
                DropdownMenuItem(
                    text = { Text("添加到歌单") },
                    leadingIcon = { Icon(Icons.Default.PlaylistAdd, null) },
                    onClick = {
                        onAddToPlaylist()
                        showMenu = false
                    }
                )
                // Disabled once the song is downloaded; the check inside onClick repeats that
                // guard. The menu closes in either case.
                DropdownMenuItem(
                    text = { Text(if (isDownloaded) "已下载" else "下载") },
                    leadingIcon = {
                        Icon(
                            if (isDownloaded) Icons.Default.CheckCircle else Icons.Default.DownloadForOffline,
                            null
                        )
                    },
                    onClick = {
                        if (!isDownloaded) {
                            onDownload()
                        }
                        showMenu = false
                    },
                    enabled = !isDownloaded
                )
            }
        }
    }
}
