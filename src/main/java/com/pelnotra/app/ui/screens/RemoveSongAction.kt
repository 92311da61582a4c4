/*
 * Binds one song to a removal callback that receives only the song's id.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Song

private class RemoveSongAction(
    private val onRemoveSong: (Long) -> Unit,
    private val song: Song,
) {
    operator fun invoke() {
        onRemoveSong(song.id)
    }
}
