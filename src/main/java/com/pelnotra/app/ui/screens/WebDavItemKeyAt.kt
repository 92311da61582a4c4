package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.WebDavConfig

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
