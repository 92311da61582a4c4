/*
 * Removes a local song by numeric id from the playlist whose id was fixed at construction.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.ui.viewmodel.MusicViewModel

class RemoveSongFromPlaylistAction(
    private val viewModel: MusicViewModel,
    private val playlistId: Long
) : (Long) -> Unit {

    override fun invoke(songId: Long) {
        viewModel.removeSongFromPlaylist(playlistId, songId)
    }
}
