/*
 * Stateless key selector that returns an entity Artist's id as Any.
 */
package com.pelnotra.app.ui.screens

internal object ArtistIdSelector : (com.pelnotra.app.data.entity.Artist) -> Any {
    override fun invoke(artist: com.pelnotra.app.data.entity.Artist): Any = artist.id
}
