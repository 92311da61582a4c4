package com.pelnotra.app.ui.screens

/**
 * Turns an item key function into an index lookup; index must be in range.
 */
private class ArtistKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
