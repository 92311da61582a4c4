package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.WebDavConfig

// Maps a lazy list index to the content type of the item at that position
internal class WebDavItemContentTypeAt(
    private val contentType: Function1<WebDavConfig, Any?>,
    private val items: List<WebDavConfig>
    ) : Function1<Int, Any?> {
        /**
         * Reads the list captured at construction; an index outside it throws
         * IndexOutOfBoundsException, as in WebDavItemKeyAt.
         */
        override operator fun invoke(index: Int): Any? {
            return contentType.invoke(items.get(index))
        }
    }
