package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.WebDavConfig

/**
 * Throws IndexOutOfBoundsException for an index outside items.
 */
internal class ItemKeyAt(private val key: (Album) -> Any, private val items: List<Album>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

// Maps a lazy list index to the key of the item at that position
private class WebDavItemKeyAt(
    private val key: Function1<WebDavConfig, Any?>,
    private val items: List<WebDavConfig>
    ) : Function1<Int, Any?> {
        /**
         * Reads the list captured at construction; an index outside it throws
         * IndexOutOfBoundsException.
         */
        override operator fun invoke(index: Int): Any? {
            return key.invoke(items.get(index))
        }
    }
