/*
 * Turns a list index into the key of the song at that index, and an index outside items throws.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.NavidromeSong

internal class SongKeyAt(
    private val key: (NavidromeSong) -> Any,
    private val items: List<NavidromeSong>,
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])
}
