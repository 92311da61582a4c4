/*
 * Draws the song at a given list index as a NavidromeSongItem inside a lazy list item. It marks
 * the row as playing when the song's id equals the current song's id, and it sends clicks to
 * onSongClick with that song.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnotra.app.data.entity.NavidromeSong

@Composable
internal fun LazyItemScope.NavidromeSongRow(
    items: List<NavidromeSong>,
    index: Int,
    currentSong: NavidromeSong?,
    onSongClick: (NavidromeSong) -> Unit,
    getCoverUrl: (NavidromeSong) -> String?,
) {
    // index must lie within items, or the lookup throws.
    val song = items[index]
    val isPlaying = currentSong?.id == song.id
    NavidromeSongItem(
        song = song,
        isPlaying = isPlaying,
        onClick = { onSongClick(song) },
        getCoverUrl = getCoverUrl
    )
}
