/*
 * Exposes the view model's single-song download as a callback that takes the song and a quality
 * string.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class OnlineDownloadSongAction(private val viewModel: MusicViewModel) : (OnlineSong, String) -> Unit {
    override fun invoke(online: OnlineSong, quality: String) {
        viewModel.downloadSong(online, quality)
    }
}
