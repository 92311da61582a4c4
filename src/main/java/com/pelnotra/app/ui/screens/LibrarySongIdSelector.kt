/*
 * A selector that returns a song's id field.
 */
package com.pelnotra.app.ui.screens

internal object LibrarySongIdSelector : (com.pelnotra.app.data.entity.Song) -> Long {
    override fun invoke(song: com.pelnotra.app.data.entity.Song): Long = song.id
}
