/*
 * Turns a list index into a content type by applying contentType to the song at that index in
 * items.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.NavidromeSong

internal class SongContentTypeAt(
    private val contentType: (NavidromeSong) -> Any?,
    private val items: List<NavidromeSong>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
