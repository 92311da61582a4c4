/*
 * Adapts a per-song key function to index-based lookup for a lazy list. The index must lie within
 * items.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.OnlinePlaylistSong

class OnlinePlaylistItemKey(
    private val key: (OnlinePlaylistSong) -> Any,
    private val items: List<OnlinePlaylistSong>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
