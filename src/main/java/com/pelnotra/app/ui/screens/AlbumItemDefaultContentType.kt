/*
 * Content-type function that returns null for any input it receives.
 */
package com.pelnotra.app.ui.screens

object AlbumItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
