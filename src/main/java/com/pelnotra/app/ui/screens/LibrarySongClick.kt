/*
 * Binds one song to a click handler, so a click with no arguments forwards that song.
 */
package com.pelnotra.app.ui.screens

private class LibrarySongClick(
    private val onSongClick: (com.pelnotra.app.data.entity.Song) -> Unit,
    private val song: com.pelnotra.app.data.entity.Song
) : () -> Unit {
    override fun invoke() = onSongClick(song)
}
