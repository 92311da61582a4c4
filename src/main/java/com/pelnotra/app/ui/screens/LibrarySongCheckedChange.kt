/*
 * Adds or removes one bound song's id in the selected-id set, following the checkbox state.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

private class LibrarySongCheckedChange(
    private val song: com.pelnotra.app.data.entity.Song,
    private val selectedSongs: MutableState<Set<Long>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Adding an id that is already present, or removing an absent one, leaves the set
        // unchanged.
        selectedSongs.value = if (checked) selectedSongs.value + song.id else selectedSongs.value - song.id
    }
}
