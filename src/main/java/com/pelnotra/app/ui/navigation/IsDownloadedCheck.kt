/*
 * Exposes the view model's isDownloaded lookup as a predicate over online songs, returning its
 * answer unchanged.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

class IsDownloadedCheck(
    private val viewModel: MusicViewModel
) : (OnlineSong) -> Boolean {

    override fun invoke(song: OnlineSong): Boolean {
        return viewModel.isDownloaded(song)
    }
}
