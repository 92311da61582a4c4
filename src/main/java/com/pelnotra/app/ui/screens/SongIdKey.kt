package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.Song

/**
 * Extracts a song's id, for use as a stable per-item key.
 */
private object SongIdKey {
    operator fun invoke(it: Song) =
        it.id
}
