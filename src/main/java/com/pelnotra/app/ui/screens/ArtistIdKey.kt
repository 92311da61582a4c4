/*
 * Key function returning an artist's id, as AlbumIdKey does for albums.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.navidrome.Artist

internal object ArtistIdKey : (Artist) -> Any {
    override fun invoke(artist: Artist): Any {
        return artist.id
    }
}
