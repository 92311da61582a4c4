package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Song

// Maps a list index to the key of the item at that position
internal class SongKeyLookup(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    operator fun invoke(index: Int): Any =
        key(items[index])
}
