/*
 * Resolves an index to its Artist and applies the key function; out-of-range indices throw.
 */
package com.pelnotra.app.ui.screens

internal class ArtistKeyAt(
    private val key: (com.pelnotra.app.data.entity.Artist) -> Any,
    private val items: List<com.pelnotra.app.data.entity.Artist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
