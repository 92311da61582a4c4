package com.pelnotra.app.ui.screens

/**
 * Ignores its argument and always yields null, whatever item is given.
 */
private val NullItemKey: (Any?) -> Nothing? = { null }

// Default content type for list items: every item maps to null.
private object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored; null items also map to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
