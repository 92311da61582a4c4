/*
 * Turns a per-song key function into a key lookup by list position.
 */
package com.pelnotra.app.ui.screens

internal class LibraryItemKeyAt(
    private val key: (com.pelnotra.app.data.entity.Song) -> Any,
    private val items: List<com.pelnotra.app.data.entity.Song>
) : (Int) -> Any {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
