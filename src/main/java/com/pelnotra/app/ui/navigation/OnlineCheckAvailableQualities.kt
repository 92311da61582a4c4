/*
 * Wraps the view model's suspending quality lookup as a suspend function value, so callers must
 * invoke it from a coroutine.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class OnlineCheckAvailableQualities(private val viewModel: MusicViewModel) : suspend (OnlineSong) -> List<Pair<String, String>> {
    override suspend fun invoke(online: OnlineSong): List<Pair<String, String>> {
        return viewModel.checkAvailableQualities(online)
    }
}
