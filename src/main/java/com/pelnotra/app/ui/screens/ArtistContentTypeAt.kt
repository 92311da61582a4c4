/*
 * Looks up the item at an index and returns its content type.
 */
package com.pelnotra.app.ui.screens

internal class ArtistContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
