/*
 * Function object returning an album's id, matching the album key function type that AlbumItemKey
 * accepts.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.navidrome.Album

internal object AlbumIdKey : (Album) -> Any {
    override fun invoke(album: Album): Any {
        return album.id
    }
}
