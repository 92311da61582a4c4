/*
 * Draws one row of an online playlist for a lazy list. It looks up the song by index, wires the
 * play and remove callbacks, and reads and toggles selection through shared MutableState.
 * Selection keys use the platform_id format of OnlinePlaylistSongKey, so each row toggles only its
 * own entry. Reading both state values during composition recomposes the row whenever either one
 * changes.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnotra.app.data.entity.OnlinePlaylistSong
import com.pelnotra.app.data.entity.OnlineSong

class OnlinePlaylistItemContent(
    private val items: List<OnlinePlaylistSong>,
    private val onPlayOnlineSong: (OnlineSong) -> Unit,
    private val onRemoveOnlineSong: (String, String) -> Unit,
    private val isDownloaded: (OnlineSong) -> Boolean,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedSongs: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or get throws.
        val item: OnlinePlaylistSong = items.get(index)
        val song: OnlinePlaylistSong = item
        // Same format as the list key, used to track the selection
        val songKey = "${song.platform}_${song.onlineSongId}"
        OnlinePlaylistSongItem(
            song = song,
            onClick = remember(
                song,
                onPlayOnlineSong
            ) { { onPlayOnlineSong(song.toOnlineSong()) } },
            onRemove = remember(
                song,
                onRemoveOnlineSong
            ) { { onRemoveOnlineSong(song.onlineSongId, song.platform) } },
            isSelectionMode = isSelectionMode.value,
            isSelected = selectedSongs.value.contains(songKey),
            onSelectionToggle = remember(songKey) {
                {
                    val current = selectedSongs.value
                    // Assigns a new set instead of changing the old one, so the state change is
                    // observed. For example, toggling a_1 turns {a_1} into {}.
                    selectedSongs.value = if (current.contains(songKey)) current - songKey else current + songKey
                }
            },
            isDownloaded = isDownloaded(song.toOnlineSong()),
        )
    }
}
