package com.pelnotra.app.ui.screens

/**
 * Binds one artist so the click callback takes no arguments.
 */
private class ArtistClickAction(
    private val onArtistClick: (com.pelnotra.app.data.entity.Artist) -> Unit,
    private val artist: com.pelnotra.app.data.entity.Artist,
) : () -> Unit {
    override fun invoke() = onArtistClick(artist)
}
