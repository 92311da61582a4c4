package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.navidrome.Album

// Maps a list index to the key of the album at that position.
class AlbumItemKey(
    private val key: (Album) -> Any,
    private val items: List<Album>
) : (Int) -> Any {
    /**
     * Index must lie in 0 until items.size, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
