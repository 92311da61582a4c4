/*
 * Binds one album to a click callback as a no-argument function.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Album

private class AlbumClickAction(val onAlbumClick: (Album) -> Unit, val album: Album) : () -> Unit {
    override fun invoke() = onAlbumClick(album)
}
