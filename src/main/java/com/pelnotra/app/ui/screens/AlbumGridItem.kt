/*
 * Renders the element at a grid index as an AlbumItem whose click hands that same album to
 * onAlbumClick.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.ui.components.AlbumItem

internal class AlbumGridItem(
    private val items: List<Any?>,
    private val onAlbumClick: (Album) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // The cast throws ClassCastException unless the element there is an Album.
        val album = items[index] as com.pelnotra.app.data.entity.Album
        AlbumItem(album = album, onClick = { onAlbumClick(album) })
    }
}
