/*
 * Joins platform and onlineSongId with an underscore, the same format used for selection keys.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.OnlinePlaylistSong

internal object OnlinePlaylistSongKey : (OnlinePlaylistSong) -> String {
    override fun invoke(it: OnlinePlaylistSong): String {
        return it.platform + "_" + it.onlineSongId
    }
}
