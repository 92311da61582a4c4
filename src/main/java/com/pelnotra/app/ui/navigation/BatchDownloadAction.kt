/*
 * Exposes the view model's batch download as a function value, forwarding the song list and
 * quality string unchanged.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

class BatchDownloadAction(
    private val viewModel: MusicViewModel
) : (List<OnlineSong>, String) -> Unit {

    override fun invoke(songs: List<OnlineSong>, quality: String) {
        viewModel.batchDownload(songs, quality)
    }
}
