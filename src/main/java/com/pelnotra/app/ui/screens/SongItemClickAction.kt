package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnotra.app.data.entity.OnlineSong

// In selection mode a click toggles the song's key in the selection; otherwise the song is played.
internal class SongItemClickAction(
    private val songKey: String,
    private val onSongClick: (OnlineSong) -> Unit,
    private val song: OnlineSong,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedSongsState: MutableState<Set<String>>
) : Function0<Unit> {
    override operator fun invoke() {
        if (isSelectionModeState.value) {
            // A new set is assigned rather than changed in place, so the state write triggers
            // recomposition. Toggling the same key twice restores the original set.
            selectedSongsState.value =
                if (selectedSongsState.value.contains(songKey)) {
                    selectedSongsState.value - songKey
                } else {
                    selectedSongsState.value + songKey
                }
        } else onSongClick.invoke(song)
    }
}
