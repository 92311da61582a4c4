package com.pelnotra.app.ui.screens

// Default content type for list items: every item maps to null.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored; null items also map to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
