/*
 * Exposes the view model's batch download that takes no quality argument as a one-argument
 * callback over a song list.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class OnlineBatchDownloadAutoBestAction(private val viewModel: MusicViewModel) : (List<OnlineSong>) -> Unit {
    override fun invoke(songs: List<OnlineSong>) {
        viewModel.batchDownloadAutoBest(songs)
    }
}
