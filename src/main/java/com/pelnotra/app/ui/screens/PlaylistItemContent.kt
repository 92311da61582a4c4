/*
 * Renders one playlist row, looked up by index in the given list. Row taps go to the click
 * callback. Delete taps only record the playlist in shared state that holds the one awaiting
 * deletion.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelnotra.app.data.entity.Playlist

/** Contenido para cada item de la lista */
private class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onPlaylistClick: (Playlist) -> Unit,
    private val playlistToDeleteState: MutableState<Playlist?>
) {
    
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list bounds, otherwise this lookup throws
        // IndexOutOfBoundsException.
        val playlist = items[index]
        // Deleting removes nothing here; observers of the shared state decide what happens next.
        PlaylistItem(
            playlist = playlist,
            onClick = { onPlaylistClick(playlist) },
            onDeleteClick = { playlistToDeleteState.value = playlist }
        )
    }
}
