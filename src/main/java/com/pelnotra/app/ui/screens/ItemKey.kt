package com.pelnotra.app.ui.screens

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index lies outside items; key may return null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
