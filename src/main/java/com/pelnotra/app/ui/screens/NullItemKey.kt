package com.pelnotra.app.ui.screens

/**
 * Ignores its argument and always yields null, whatever item is given.
 */
private val NullItemKey: (Any?) -> Nothing? = { null }
