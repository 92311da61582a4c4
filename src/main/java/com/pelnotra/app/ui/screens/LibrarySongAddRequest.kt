/*
 * Binds one song so that calling it sets songToAdd to that song, overwriting any earlier pending
 * song.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

private class LibrarySongAddRequest(
    private val song: com.pelnotra.app.data.entity.Song,
    private val songToAdd: MutableState<com.pelnotra.app.data.entity.Song?>
) : () -> Unit {
    override fun invoke() {
        songToAdd.value = song
    }
}
