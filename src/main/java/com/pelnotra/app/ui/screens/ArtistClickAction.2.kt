package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.navidrome.Artist

/**
 * Binds one artist to the click callback, so it runs without arguments.
 */
internal class ArtistClickAction(
    private val onArtistClick: (Artist) -> Unit,
    private val artist: Artist
) : () -> Unit {
    override fun invoke() = onArtistClick(artist)
}
