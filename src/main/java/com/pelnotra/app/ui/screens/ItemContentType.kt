package com.pelnotra.app.ui.screens

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index lies outside items; null result is passed
     * through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
