/*
 * Shows online music search for one platform or for all, with paging, playback, playlist adding
 * and downloads. Search data and paging flags come in as parameters and every action goes out
 * through callbacks. Local state covers multi-select, which song a dialog is for, and the download
 * quota. The content area shows, in order of precedence: a spinner while searching, the error with
 * a retry when a search failed with no results, the top lists when there are no results, or the
 * results with a play-all row and a load-more footer. Selection keys of the form "platform_id"
 * link the rows, the top-bar actions and the batch dialogs. selectedSongsList is recomputed from
 * the current results on every recomposition.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.pelnotra.app.data.api.TopListItem
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.ui.theme.appleMusicRed

/**
 * 在线音乐: search one platform or all of them, page through the results, play, add to an online
 * playlist and download them; with no results the platform's top lists show instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnlineScreen(
    searchQuery: String,
    searchResults: List<OnlineSong>,
    selectedPlatform: MusicPlatform,
    isSearching: Boolean,
    isLoadingMore: Boolean,
    hasMoreResults: Boolean,
    searchError: String?,
    playlists: List<Playlist>,
    useAggregateSearch: Boolean,
    topLists: List<TopListItem>,
    isLoadingTopList: Boolean,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onPlatformSelected: (MusicPlatform) -> Unit,
    onToggleAggregateSearch: (Boolean) -> Unit,
    onSongClick: (OnlineSong) -> Unit,
    onAddSong: (OnlineSong, Playlist) -> Unit,
    onOpenPlaylist: () -> Unit,
    onLoadTopLists: () -> Unit,
    onLoadMore: () -> Unit,
    onDownloadSong: (OnlineSong, String) -> Unit = { _, _ -> },
    onCheckDownloadQualities: suspend (OnlineSong) -> List<Pair<String, String>> = { emptyList() },
    isDownloaded: (OnlineSong) -> Boolean = { false },
    onBatchDownload: (List<OnlineSong>, String) -> Unit = { _, _ -> },
    onBatchDownloadAutoBest: (List<OnlineSong>) -> Unit = { _ -> },
    onTopListClick: (TopListItem) -> Unit,
    onOpenDrawer: (() -> Unit)? = null,
    currentPlayingSong: OnlineSong? = null,
    modifier: Modifier = Modifier
) {
    // Used only to build the QuotaManager below.
    val context = LocalContext.current
    // When non-null, the single-song add-to-playlist dialog is open for that song. Clearing it
    // closes the dialog.
    val songToAdd = remember { mutableStateOf<OnlineSong?>(null) }
    // When non-null, the single-song download dialog is open for that song and its qualities are
    // being loaded.
    val songToDownload = remember { mutableStateOf<OnlineSong?>(null) }
    // Shared by the single and batch download dialogs, and both write to it. Each dismiss clears
    // it back to empty.
    var availableQualities by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var isCheckingQualities by remember { mutableStateOf(false) }
    // Selection keys are "platform_id", as in OnlineSongListActions.
    val isSelectionMode = remember { mutableStateOf(false) }
    // A set, so selecting a song twice keeps one key. It is passed as a MutableState to
    // OnlineSongListActions, which can change it too.
    val selectedSongs = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showBatchAddToPlaylistDialog = remember { mutableStateOf(false) }
    val showBatchDownloadDialog = remember { mutableStateOf(false) }
    // The same list state goes to OnlineSongListActions and to the results list below, so both act
    // on one scroll position.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // 配额管理器
    val quotaManager = remember { com.pelnotra.app.data.download.QuotaManager(context) }
    // Starts from the cached or default quota, so the dialogs have a number before the refresh
    // below finishes.
    var remainingQuota by remember { mutableStateOf(quotaManager.getCachedOrDefaultQuotaInfo().remaining) }
    var showQuotaExceededDialog by remember { mutableStateOf(false) }
    // This value and the next only feed the quota-exceeded dialog. They are set by the two
    // onQuotaExceeded callbacks.
    var quotaExceededRemaining by remember { mutableStateOf(0) }
    var quotaExceededRequested by remember { mutableStateOf(0) }

    // Runs once when this screen enters composition. A failed refresh leaves the starting quota in
    // place. Top lists are requested only if none have been passed in.
    LaunchedEffect(Unit) {
        quotaManager.refreshQuotaInfo().onSuccess { remainingQuota = it.remaining }
        if (topLists.isEmpty()) onLoadTopLists()
    }

    // Clears the selection together with the mode, so the next multi-select starts empty.
    val leaveSelection = {
        isSelectionMode.value = false
        selectedSongs.value = emptySet()
    }
    // Follows the order of searchResults. Keys whose songs are no longer in the results stay in
    // the set but drop out of this list. For example, 3 keys with only 2 matching songs give 2
    // entries here.
    val selectedSongsList = searchResults.filter { "${it.platform}_${it.id}" in selectedSongs.value }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(if (isSelectionMode.value) "已选择 ${selectedSongs.value.size} 首" else "在线音乐") },
                navigationIcon = {
                    if (isSelectionMode.value) {
                        // In selection mode the navigation slot becomes an exit button instead of
                        // the drawer control.
                        IconButton(onClick = leaveSelection) { Icon(Icons.Default.Close, contentDescription = "退出多选") }
                    } else {
                        // DrawerIconContent returns a composable function, which is called here on
                        // the spot.
                        DrawerIconContent(onOpenDrawer)()
                    }
                },
                actions = {
                    OnlineSongListActions(
                        searchResults, currentPlayingSong, isSelectionMode, selectedSongs,
                        showBatchAddToPlaylistDialog, showBatchDownloadDialog, coroutineScope, listState
                    )
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // 搜索状态
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                placeholder = { Text("搜索歌曲、歌手") },
                trailingIcon = {
                    IconButton(onClick = onSearch, enabled = searchQuery.isNotBlank()) {
                        // The search icon is enabled only for a non-blank query. The keyboard's
                        // search action calls onSearch without that check.
                        Icon(Icons.Default.Search, contentDescription = "搜索")
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() })
            )
            // A platform chip shows as selected only while aggregate search is off. Tapping one
            // turns aggregate search off first, then selects that platform.
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                MusicPlatform.entries.forEach { platform ->
                    FilterChip(
                        selected = !useAggregateSearch && platform == selectedPlatform,
                        onClick = {
                            // 切换平台
                            if (useAggregateSearch) onToggleAggregateSearch(false)
                            onPlatformSelected(platform)
                        },
                        label = { Text(platform.displayName) },
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
                // The "全部平台" chip only toggles aggregate search. The last selected platform is
                // left as it was.
                FilterChip(
                    selected = useAggregateSearch,
                    onClick = { onToggleAggregateSearch(!useAggregateSearch) },
                    label = { Text("全部平台") }
                )
            }
            when {
                // Searching takes precedence over everything else, so old results are hidden
                // behind the spinner.
                isSearching -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = appleMusicRed)
                }
                // An error is shown only when there are no results. With results present, the list
                // below appears and no error is shown.
                searchError != null && searchResults.isEmpty() -> Column(Modifier.padding(16.dp)) {
                    Text(searchError, color = MaterialTheme.colorScheme.error)
                    // 重试当前搜索
                    TextButton(onClick = onSearch) { Text("重试") }
                }
                // With no results the top lists take the place of the list. A spinner row sits
                // above any lists already loaded while more load.
                searchResults.isEmpty() -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item { Text("排行榜", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp)) }
                    if (isLoadingTopList) item { CircularProgressIndicator(color = appleMusicRed, modifier = Modifier.padding(16.dp)) }
                    // Top-list rows are keyed by id. The update frequency line is left out when it
                    // is null.
                    items(topLists, key = { it.id }) { topList ->
                        ListItem(
                            headlineContent = { Text(topList.name) },
                            supportingContent = { topList.updateFrequency?.let { Text(it) } },
                            modifier = Modifier.clickable { onTopListClick(topList) }
                        )
                    }
                }
                else -> {
                    // The play-all row sits above the results list, outside the lazy list.
                    PlayAllRow(searchResults, isLoadingMore, onSongClick)
                    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                        itemsIndexed(searchResults) { index, song ->
                            val songKey = "${song.platform}_${song.id}"
                            // index + 1 numbers the rows from 1. The playing marker needs both id
                            // and platform to match, so the same id on another platform is not
                            // marked.
                            TopListSongItem(
                                index = index + 1,
                                song = song,
                                isPlaying = currentPlayingSong?.id == song.id && currentPlayingSong?.platform == song.platform,
                                isSelectionMode = isSelectionMode.value,
                                isSelected = songKey in selectedSongs.value,
                                onClick = SongItemClickAction(songKey, onSongClick, song, isSelectionMode, selectedSongs),
                                onAddToPlaylist = AddSongAction(song, songToAdd),
                                onDownload = DownloadSongAction(song, songToDownload),
                                isDownloaded = isDownloaded(song)
                            )
                        }
                        // The footer appears only while more pages exist. During loading the
                        // button is replaced by a spinner, so it cannot be tapped again until
                        // loading ends.
                        if (hasMoreResults) item {
                            Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                if (isLoadingMore) CircularProgressIndicator(color = appleMusicRed)
                                else TextButton(onClick = {
                                    // 加载下一页
                                    onLoadMore()
                                }) { Text("加载更多") }
                            }
                        }
                    }
                }
            }
        }
    }

    // 添加到歌单Dialog
    songToAdd.value?.let { song ->
        com.pelnotra.app.ui.components.AddToPlaylistDialog(
            playlists = playlists,
            onDismiss = { songToAdd.value = null },
            onSelect = { playlist ->
                onAddSong(song, playlist)
                songToAdd.value = null
            },
            onCreate = {
                songToAdd.value = null
                onOpenPlaylist()
            }
        )
    }

    // 批量添加到歌单Dialog
    if (showBatchAddToPlaylistDialog.value && selectedSongsList.isNotEmpty()) {
        // Opens only if something is still selected. Choosing a playlist adds every selected song
        // one by one, then leaves selection. Create closes the dialog but keeps the selection.
        com.pelnotra.app.ui.components.AddToPlaylistDialog(
            playlists = playlists,
            onDismiss = { showBatchAddToPlaylistDialog.value = false },
            onSelect = { playlist ->
                selectedSongsList.forEach { onAddSong(it, playlist) }
                showBatchAddToPlaylistDialog.value = false
                leaveSelection()
            },
            onCreate = {
                showBatchAddToPlaylistDialog.value = false
                onOpenPlaylist()
            },
            message = "添加 ${selectedSongsList.size} 首歌曲到歌单"
        )
    }

    // 单首下载Dialog
    songToDownload.value?.let { song ->
        LaunchedEffect(song) {
            // The effect is keyed on the song, so picking another song restarts the quality
            // lookup. isCheckingQualities covers the time until onCheckDownloadQualities returns.
            isCheckingQualities = true
            availableQualities = onCheckDownloadQualities(song)
            isCheckingQualities = false
        }
        // onSelect starts the download but leaves the dialog open; only onDismiss clears
        // songToDownload. A quota overrun reports 0 remaining for 1 requested.
        com.pelnotra.app.ui.components.DownloadQualityDialog(
            song = song,
            availableQualities = availableQualities,
            isCheckingQualities = isCheckingQualities,
            isDownloaded = isDownloaded(song),
            remainingQuota = remainingQuota,
            onDismiss = {
                songToDownload.value = null
                availableQualities = emptyList()
            },
            onSelect = { quality -> onDownloadSong(song, quality) },
            onQuotaExceeded = {
                quotaExceededRemaining = 0
                quotaExceededRequested = 1
                showQuotaExceededDialog = true
            }
        )
    }

    // 批量下载音质选择Dialog: the first selected song's qualities stand for the batch.
    if (showBatchDownloadDialog.value && selectedSongsList.isNotEmpty()) {
        // Keyed on Unit, so the lookup runs once while the dialog stays open. Changes to the
        // selection during that time do not reload the qualities.
        LaunchedEffect(Unit) {
            isCheckingQualities = true
            availableQualities = onCheckDownloadQualities(selectedSongsList.first())
            isCheckingQualities = false
        }
        // A finished batch closes the dialog and leaves selection. Dismissing closes it but keeps
        // the selection.
        val finish = {
            showBatchDownloadDialog.value = false
            leaveSelection()
        }
        // Every batch action sends at most remainingQuota songs, taken in result order. For
        // example, with 10 selected and 3 remaining, only the first 3 are passed on. The fixed
        // "320k" choice goes through onBatchDownload like any chosen quality.
        com.pelnotra.app.ui.components.BatchDownloadDialog(
            songs = selectedSongsList,
            availableQualities = availableQualities,
            isLoading = isCheckingQualities,
            remainingQuota = remainingQuota,
            onDownloadQuality = { onBatchDownload(selectedSongsList.take(remainingQuota), it); finish() },
            onAutoBest = { onBatchDownloadAutoBest(selectedSongsList.take(remainingQuota)); finish() },
            onDownload320 = { onBatchDownload(selectedSongsList.take(remainingQuota), "320k"); finish() },
            onQuotaExceeded = { remaining, requested ->
                quotaExceededRemaining = remaining
                quotaExceededRequested = requested
                showQuotaExceededDialog = true
            },
            onDismiss = {
                showBatchDownloadDialog.value = false
                availableQualities = emptyList()
            }
        )
    }

    // 配额超限Dialog
    if (showQuotaExceededDialog) {
        // Confirm and dismiss both only close the dialog; neither starts a download.
        com.pelnotra.app.ui.components.QuotaExceededDialog(
            remainingQuota = quotaExceededRemaining,
            requestedCount = quotaExceededRequested,
            onDismiss = { showQuotaExceededDialog = false },
            onConfirm = { showQuotaExceededDialog = false }
        )
    }
}
