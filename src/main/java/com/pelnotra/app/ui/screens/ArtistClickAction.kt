/*
 * Two zero-argument click callbacks, each binding one artist to its handler so invoke() needs no
 * arguments. The private one takes the entity Artist, and the internal one takes the navidrome
 * Artist.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.navidrome.Artist

private class LibraryArtistClickAction(
    private val onArtistClick: (com.pelnotra.app.data.entity.Artist) -> Unit,
    private val artist: com.pelnotra.app.data.entity.Artist,
) : () -> Unit {
    override fun invoke() = onArtistClick(artist)
}

internal class ArtistClickAction(
    private val onArtistClick: (Artist) -> Unit,
    private val artist: Artist
) : () -> Unit {
    override fun invoke() = onArtistClick(artist)
}
