/*
 * Flips one song's membership in the selected-id set: an id that is present is removed, and an
 * absent id is added.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

private class LibrarySongSelectionToggle(
    private val song: com.pelnotra.app.data.entity.Song,
    private val selectedSongs: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // Example: with {3, 5} and song id 5, the set becomes {3}.
        selectedSongs.value = if (song.id in selectedSongs.value) selectedSongs.value - song.id else selectedSongs.value + song.id
    }
}
