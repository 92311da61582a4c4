/*
 * Returns null for any input, so every item shares one content type.
 */
package com.pelnotra.app.ui.screens

object OnlinePlaylistNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
