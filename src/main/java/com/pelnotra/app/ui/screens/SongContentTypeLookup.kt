package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Song

// Maps a list index to the content type of the item at that position
internal class SongContentTypeLookup(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) {
    /**
     * index must lie within items. A null from contentType is returned unchanged.
     */
    operator fun invoke(index: Int): Any? =
        contentType(items[index])
}
