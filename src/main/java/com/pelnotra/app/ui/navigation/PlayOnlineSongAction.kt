/*
 * Plays a chosen online song within the list captured at construction, reading the view model's
 * playback quality at each call.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.viewmodel.MusicViewModel

class PlayOnlineSongAction(
    private val viewModel: MusicViewModel,
    private val onlineSongsList: List<OnlineSong>
) : (OnlineSong) -> Unit {

    override fun invoke(song: OnlineSong) {
        viewModel.playerController.playOnlineSong(song, onlineSongsList, viewModel.playbackQuality.value)
    }
}
