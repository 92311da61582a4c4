/*
 * Adapts a per-item content-type function to indices by looking up the item first; out-of-range
 * indices throw.
 */
package com.pelnotra.app.ui.screens

internal class AlbumContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
