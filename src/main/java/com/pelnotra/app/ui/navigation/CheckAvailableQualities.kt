/*
 * Exposes the view model's checkAvailableQualities as a suspend function value, so it must be
 * invoked from a coroutine; the returned string pairs pass through unchanged.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

class CheckAvailableQualities(
    private val viewModel: MusicViewModel
) : suspend (OnlineSong) -> List<Pair<String, String>> {

    override suspend fun invoke(song: OnlineSong): List<Pair<String, String>> {
        return viewModel.checkAvailableQualities(song)
    }
}
