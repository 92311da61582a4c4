/*
 * Plays one chosen search result together with the full result list, as a one-argument callback.
 */
package com.pelnotra.app.ui.navigation

import androidx.compose.runtime.State
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class PlaySearchResultAction(
    private val viewModel: MusicViewModel,
    private val onlineSearchResults: State<List<OnlineSong>>
) : (OnlineSong) -> Unit {
    override fun invoke(song: OnlineSong) {
        // The State and the quality are read at call time, so the latest results and quality are
        // used.
        viewModel.playerController.playOnlineSong(
            song, onlineSearchResults.value, viewModel.playbackQuality.value
        )
    }
}
