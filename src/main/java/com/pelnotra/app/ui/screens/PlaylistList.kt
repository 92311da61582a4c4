/*
 * Fills a lazy list with one row per playlist, followed by an 80 dp spacer at the end. It is a
 * function object over LazyListScope, so it can be passed where list content is expected. Row taps
 * go to the click callback, and delete taps write the chosen playlist into shared state.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotra.app.data.entity.Playlist

/** Lista de playlists */
internal class PlaylistList(
    private val playlists: List<Playlist>,
    private val onPlaylistClick: (Playlist) -> Unit,
    private val playlistToDeleteState: MutableState<Playlist?>
) : (LazyListScope) -> Unit {
    
    override fun invoke(scope: LazyListScope) {
        // Rows keep the order of the playlists list. An empty list still produces the trailing
        // spacer.
        scope.items(playlists) { playlist ->
            PlaylistItem(
                playlist = playlist,
                onClick = { onPlaylistClick(playlist) },
                onDeleteClick = { playlistToDeleteState.value = playlist }
            )
        }
        
        // Espacio para el mini player
        scope.item { Spacer(modifier = Modifier.height(80.dp)) }
    }
}
