/*
 * Exposes the view model's single-song download as a function value, passing the song and quality
 * string straight through.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

class DownloadSongAction(
    private val viewModel: MusicViewModel
) : (OnlineSong, String) -> Unit {

    override fun invoke(song: OnlineSong, quality: String) {
        viewModel.downloadSong(song, quality)
    }
}
