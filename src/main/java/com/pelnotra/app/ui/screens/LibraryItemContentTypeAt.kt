/*
 * Adapts a per-song content-type function into a lookup by position in a fixed song list.
 */
package com.pelnotra.app.ui.screens

internal class LibraryItemContentTypeAt(
    private val contentType: (com.pelnotra.app.data.entity.Song) -> Any?,
    private val items: List<com.pelnotra.app.data.entity.Song>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
