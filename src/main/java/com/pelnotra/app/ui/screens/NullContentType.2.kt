package com.pelnotra.app.ui.screens

// Default content type for list items: every item gets null
private object NullContentType: Function1<Any?, Nothing?> {
    /**
     * Returning null gives every item the same type, so any item's composition can be reused.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
