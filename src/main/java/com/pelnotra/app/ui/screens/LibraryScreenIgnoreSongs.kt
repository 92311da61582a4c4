/*
 * Accepts an id and an ordered song list, then does nothing.
 */
package com.pelnotra.app.ui.screens

internal object LibraryScreenIgnoreSongs : (Long, List<com.pelnotra.app.data.entity.Song>) -> Unit {
    override fun invoke(_id: Long, _ordered: List<com.pelnotra.app.data.entity.Song>) { }
}
