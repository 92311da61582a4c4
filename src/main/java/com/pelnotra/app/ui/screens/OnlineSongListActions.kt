package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.pelnotra.app.data.entity.OnlineSong
import kotlinx.coroutines.launch

/**
 * 构建 TopAppBar 右侧的操作按钮
 */
@androidx.compose.runtime.Composable
internal fun OnlineSongListActions(
    songs: List<OnlineSong>,
    currentPlayingSong: OnlineSong?,
    isSelectionMode: androidx.compose.runtime.MutableState<Boolean>,
    selectedSongs: androidx.compose.runtime.MutableState<Set<String>>,
    showBatchAddToPlaylistDialog: androidx.compose.runtime.MutableState<Boolean>,
    showBatchDownloadDialog: androidx.compose.runtime.MutableState<Boolean>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    listState: LazyListState
) {
    // Nothing is drawn when the list is empty, so selection and locate actions never act on an
    // empty list.
    if (songs.isNotEmpty()) {
        if (isSelectionMode.value) {
            // Selection keys are "platform_id". Select-all toggles: when the selected count equals
            // the song count it clears, otherwise it selects every song.
            IconButton(onClick = { selectedSongs.value = if (selectedSongs.value.size == songs.size) emptySet() else songs.map { "${it.platform}_${it.id}" }.toSet() }) {
                Icon(if (selectedSongs.value.size == songs.size) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank, contentDescription = "全选")
            }
            // Batch actions stay disabled until at least one song is selected.
            IconButton(onClick = { showBatchAddToPlaylistDialog.value = true }, enabled = selectedSongs.value.isNotEmpty()) {
                Icon(Icons.Default.PlaylistAdd, contentDescription = "添加到歌单")
            }
            IconButton(onClick = { showBatchDownloadDialog.value = true }, enabled = selectedSongs.value.isNotEmpty()) {
                Icon(Icons.Default.Download, contentDescription = "批量下载")
            }
        } else {
            currentPlayingSong?.let { csong ->
                if (songs.any { it.id == csong.id && it.platform == csong.platform }) {
                    IconButton(onClick = {
                        val index = songs.indexOfFirst { it.id == csong.id && it.platform == csong.platform }
                        if (index >= 0) {
                            // The index is looked up again at click time. animateScrollToItem
                            // suspends, so it runs in the passed scope.
                            coroutineScope.launch { listState.animateScrollToItem(index) }
                        }
                    }) {
                        Icon(Icons.Default.MyLocation, contentDescription = "定位到播放歌曲")
                    }
                }
            }
            IconButton(onClick = { isSelectionMode.value = true }) {
                Icon(Icons.Default.Checklist, contentDescription = "多选")
            }
        }
    }
}
