/*
 * Exposes the view model's downloaded check as a predicate on one online song and returns its
 * result unchanged.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class OnlineIsDownloadedCheck(private val viewModel: MusicViewModel) : (OnlineSong) -> Boolean {
    override fun invoke(online: OnlineSong): Boolean {
        return viewModel.isDownloaded(online)
    }
}
