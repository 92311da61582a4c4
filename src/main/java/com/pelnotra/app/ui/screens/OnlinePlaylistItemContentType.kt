/*
 * Adapts a per-song content-type function to the index-based form a lazy list expects, looking the
 * song up in items.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.OnlinePlaylistSong

class OnlinePlaylistItemContentType(
    private val contentType: (OnlinePlaylistSong) -> Any?,
    private val items: List<OnlinePlaylistSong>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
