/*
 * Returns each album's id, typed as Any rather than its own type.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Album

internal val AlbumIdSelector: (Album) -> Any = { it.id }
