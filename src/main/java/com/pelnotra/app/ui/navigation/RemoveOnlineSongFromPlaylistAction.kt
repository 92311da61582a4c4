/*
 * Removes an online song, identified by its string id and platform, from the playlist whose id was
 * fixed at construction.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.ui.viewmodel.MusicViewModel

class RemoveOnlineSongFromPlaylistAction(
    private val viewModel: MusicViewModel,
    private val playlistId: Long
) : (String, String) -> Unit {

    override fun invoke(songId: String, platform: String) {
        viewModel.removeOnlineSongFromPlaylist(playlistId, songId, platform)
    }
}
