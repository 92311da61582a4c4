/*
 * Renders the element at a list index as an ArtistItem whose click passes that artist to
 * onArtistClick.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.ui.components.ArtistItem

internal class ArtistListItem(
    private val items: List<Any?>,
    private val onArtistClick: (Artist) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Fails with ClassCastException unless the element there is an Artist.
        val artist = items[index] as Artist
        ArtistItem(artist = artist, onClick = { onArtistClick(artist) })
    }
}
