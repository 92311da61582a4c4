/*
 * Exposes the view model's batch download as a callback that takes a song list and one quality
 * string.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class OnlineBatchDownloadAction(private val viewModel: MusicViewModel) : (List<OnlineSong>, String) -> Unit {
    override fun invoke(songs: List<OnlineSong>, quality: String) {
        viewModel.batchDownload(songs, quality)
    }
}
