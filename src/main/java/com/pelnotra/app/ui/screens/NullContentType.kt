package com.pelnotra.app.ui.screens

/**
 * Gives null for every item, so all items share one content type.
 */
internal val NullContentType: (Any?) -> Nothing? = { null }

// Default content type for list items: every item gets null
private object DefaultContentType: Function1<Any?, Nothing?> {
    /**
     * Returning null gives every item the same type, so any item's composition can be reused.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
