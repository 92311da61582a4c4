package com.pelnotra.app.ui.screens

/**
 * Gives null for every item, so all items share one content type.
 */
internal val NullContentType: (Any?) -> Nothing? = { null }
