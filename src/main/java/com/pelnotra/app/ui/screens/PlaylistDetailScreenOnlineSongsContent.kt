package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotra.app.data.entity.OnlinePlaylistSong
import com.pelnotra.app.data.entity.OnlineSong

/**
 * Implements Function1 so an instance can be passed directly as LazyColumn content. All rows share
 * the same selection-mode and selected-set state objects.
 */
internal class PlaylistDetailScreenOnlineSongsContent(
    private val filteredOnlineSongs: List<OnlinePlaylistSong>,
    private val onPlayOnlineSong: (OnlineSong) -> Unit,
    private val onRemoveOnlineSong: (String, String) -> Unit,
    private val isDownloaded: (OnlineSong) -> Boolean,
    private val selectionModeState: MutableState<Boolean>,
    private val selectedKeysState: MutableState<Set<String>>
) : Function1<LazyListScope, Unit> {
    /**
     * With an empty filtered list, only the trailing spacer is emitted.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Keys must be unique within the list, or Compose throws at runtime; keying by
        // platform and song id keeps each row's state attached to its entry when the filter changes.
        lazyColumn.items(
            count = filteredOnlineSongs.size,
            key = OnlinePlaylistItemKey(OnlinePlaylistSongKey, filteredOnlineSongs),
            contentType = OnlinePlaylistItemContentType(OnlinePlaylistNullContentType, filteredOnlineSongs)
        ) { index ->
            OnlinePlaylistItemContent(
                items = filteredOnlineSongs,
                onPlayOnlineSong = onPlayOnlineSong,
                onRemoveOnlineSong = onRemoveOnlineSong,
                isDownloaded = isDownloaded,
                isSelectionMode = selectionModeState,
                selectedSongs = selectedKeysState
            )(this, index)
        }

        // Trailing spacer after the song list
        lazyColumn.item { Spacer(modifier = Modifier.height(80.dp)) }
    }
}
