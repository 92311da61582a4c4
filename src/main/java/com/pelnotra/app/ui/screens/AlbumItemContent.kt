/*
 * Holds a list of albums together with callbacks for clicks and cover URLs, and renders one
 * lazy-list item per index as a full-width rounded card.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotra.app.data.navidrome.Album

class AlbumItemContent(
    private val items: List<Album>,
    private val onAlbumClick: (Album) -> Unit,
    private val getCoverUrl: (Album) -> String?
) {
    // Renders the album at the given index as a clickable card.
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Indexing throws if the index is outside items, so the lazy list must only pass indices
        // below items.size.
        val album = items[index]
        // Because the clickable modifier is on the card itself, a tap anywhere on it passes this
        // album to onAlbumClick.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onAlbumClick(album) },
            shape = RoundedCornerShape(12.dp)
        ) {
            // getCoverUrl is passed through unchanged, so AlbumCardContent decides how the cover
            // is loaded.
            AlbumCardContent(album = album, getCoverUrl = getCoverUrl)
        }
    }
}
