package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Album

/**
 * Throws IndexOutOfBoundsException for an index outside items.
 */
internal class AlbumKeyAt(private val key: (Album) -> Any, private val items: List<Album>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
