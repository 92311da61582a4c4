/*
 * Shows the playlist overview screen. Two MusicViewModel flows supply the local and online
 * playlists, and the selected tab decides which one fills the LazyColumn. Tapping a playlist
 * navigates to its detail route by id. Three dialogs are driven by screen-level state: creating a
 * playlist whose type follows the current tab, confirming a deletion held in
 * playlistToDeleteState, and importing a platform playlist by id. A successful import closes the
 * import dialog and switches to the online tab.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.R
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 歌单页: tab 0 lists the local playlists, tab 1 the online ones. "+" creates a playlist of the
 * shown tab's type; a platform playlist is imported as an online playlist.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistScreen(
    viewModel: MusicViewModel,
    onMenuClick: (() -> Unit)? = null,
    bottomContentPadding: Dp = 0.dp,
    navController: NavHostController
) {
    val localPlaylists by viewModel.localPlaylists.collectAsState(initial = emptyList())
    val onlinePlaylists by viewModel.onlinePlaylists.collectAsState(initial = emptyList())
    // These two values let the import dialog show progress, block a second submit while an import
    // runs, and display the error text.
    val isImporting by viewModel.importingPlaylist.collectAsState()
    val importError by viewModel.importError.collectAsState()

    // 0 selects local playlists and any other value selects online ones. The import success
    // callback sets it to 1.
    val selectedTabState = remember { mutableStateOf(0) }
    val showCreateDialogState = remember { mutableStateOf(false) }
    val playlistToDeleteState = remember { mutableStateOf<Playlist?>(null) }
    val showImportDialog = remember { mutableStateOf(false) }
    val effectiveTab = selectedTabState.value
    // The playlist's id goes into the route built by Screen.PlaylistDetail.createRoute.
    val onPlaylistClick: (Playlist) -> Unit = { navController.navigate(Screen.PlaylistDetail.createRoute(it.id)) }

    Scaffold(
        modifier = Modifier.padding(bottom = bottomContentPadding),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.playlists)) },
                navigationIcon = { DrawerIconContent(onMenuClick)() },
                actions = {
                    IconButton(onClick = { showImportDialog.value = true }) {
                        Icon(Icons.Default.CloudDownload, contentDescription = "导入歌单")
                    }
                    TopAppBarActions(showCreateDialogState)(this)
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The tab indicator and the list below both read effectiveTab, so they always switch
            // together.
            TabRow(selectedTabIndex = effectiveTab) { TabsContent(effectiveTab, selectedTabState)() }
            val playlists = if (effectiveTab == 0) localPlaylists else onlinePlaylists
            // The hint is drawn above the LazyColumn, which is still composed, just empty.
            if (playlists.isEmpty()) {
                Text("暂无歌单", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // PlaylistList gets playlistToDeleteState; setting it to a playlist brings up the
                // delete confirmation further down.
                PlaylistList(playlists, onPlaylistClick, playlistToDeleteState)(this)
            }
        }
    }

    if (showCreateDialogState.value) {
        // Both fields are remembered inside this if block, so they leave composition with the
        // dialog and the next opening starts empty.
        var name by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        // On confirm, the type is read from the current tab, so creating on tab 1 makes an ONLINE
        // playlist. Name and description are trimmed, and a blank name such as "  " keeps the
        // button disabled.
        AlertDialog(
            onDismissRequest = { showCreateDialogState.value = false },
            title = { Text("新建歌单") },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("名称") }, singleLine = true)
                    OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("描述") })
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val type = if (effectiveTab == 0) PlaylistType.LOCAL else PlaylistType.ONLINE
                        viewModel.createPlaylist(name.trim(), type, description.trim())
                        showCreateDialogState.value = false
                    },
                    enabled = name.isNotBlank()
                ) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { showCreateDialogState.value = false }) { Text("取消") } }
        )
    }

    // This dialog exists only while a playlist is pending. Confirm and cancel both reset the state
    // to null, and deletePlaylist receives the pending object itself.
    playlistToDeleteState.value?.let { playlist ->
        AlertDialog(
            onDismissRequest = { playlistToDeleteState.value = null },
            title = { Text("删除歌单") },
            text = { Text("确定删除「${playlist.name}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deletePlaylist(playlist)
                    playlistToDeleteState.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { playlistToDeleteState.value = null }) { Text("取消") } }
        )
    }

    if (showImportDialog.value) {
        // The platform starts at a fixed default entry. The typed id lives only as long as the
        // dialog stays open.
        var platform by remember { mutableStateOf(MusicPlatform.NETEASE) }
        var playlistId by remember { mutableStateOf("") }
        // Closing by dismiss or cancel also clears importError, so a reopened dialog does not show
        // a stale error.
        AlertDialog(
            onDismissRequest = { showImportDialog.value = false; viewModel.clearImportError() },
            title = { Text("导入歌单") },
            text = {
                Column {
                    Row {
                        // There is one chip per MusicPlatform entry. Exactly one chip is selected,
                        // because each compares itself with the single platform state.
                        MusicPlatform.entries.forEach { p ->
                            FilterChip(
                                selected = platform == p,
                                onClick = { platform = p },
                                label = { Text(p.displayName) },
                                modifier = Modifier.padding(end = 8.dp)
                            )
                        }
                    }
                    OutlinedTextField(value = playlistId, onValueChange = { playlistId = it }, label = { Text("歌单ID") }, singleLine = true)
                    // While isImporting is true, the confirm button is also disabled.
                    if (isImporting) Text("导入中...")
                    importError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.importPlaylistFromPlatform(platform, playlistId.trim()) {
                            // This callback closes the dialog and switches to the online tab,
                            // where the imported playlist appears. If the import never invokes it,
                            // the dialog stays open, showing importError.
                            showImportDialog.value = false
                            selectedTabState.value = 1
                        }
                    },
                    enabled = playlistId.isNotBlank() && !isImporting
                ) { Text("导入") }
            },
            dismissButton = { TextButton(onClick = { showImportDialog.value = false; viewModel.clearImportError() }) { Text("取消") } }
        )
    }
}

/** A playlist row: opens on click, asks to delete from the trailing button. */
@Composable
internal fun PlaylistItem(
    playlist: Playlist,
    onClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    // A blank description passes null, so the row drops its second line instead of showing empty
    // text.
    ListItem(
        headlineContent = { Text(playlist.name) },
        supportingContent = if (playlist.description.isNotBlank()) {
            { Text(playlist.description) }
        } else null,
        leadingContent = { Icon(Icons.Default.QueueMusic, contentDescription = null) },
        trailingContent = {
            IconButton(onClick = onDeleteClick) { Icon(Icons.Default.Delete, contentDescription = "删除") }
        },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    )
}
