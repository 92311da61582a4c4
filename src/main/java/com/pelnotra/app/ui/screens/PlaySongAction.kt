/*
 * Binds one song to a play callback, so invoking it plays that song.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Song

internal class PlaySongAction(
    private val onPlaySong: (Song) -> Unit,
    private val song: Song,
) {
    operator fun invoke() {
        onPlaySong(song)
    }
}
