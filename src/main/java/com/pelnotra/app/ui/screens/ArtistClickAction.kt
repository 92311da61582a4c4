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

/**
 * Binds one artist to the click callback, so it runs without arguments.
 */
internal class NavidromeArtistClickAction(
    private val onArtistClick: (com.pelnotra.app.data.navidrome.Artist) -> Unit,
    private val artist: com.pelnotra.app.data.navidrome.Artist
) : () -> Unit {
    override fun invoke() = onArtistClick(artist)
}
