/*
 * Exposes the view model's batchDownloadAutoBest as a function value that takes only the song list
 * and forwards it unchanged.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

class BatchDownloadAutoBestAction(
    private val viewModel: MusicViewModel
) : (List<OnlineSong>) -> Unit {

    override fun invoke(songs: List<OnlineSong>) {
        viewModel.batchDownloadAutoBest(songs)
    }
}
