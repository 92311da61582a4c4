package com.pelnotra.app.ui.navigation

import androidx.compose.runtime.State
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.viewmodel.MusicViewModel

// Plays the local songs from the start, falling back to the online songs when there are none.
class PlayFirstAvailableAction(
    private val viewModel: MusicViewModel,
    private val onlineSongsList: List<OnlineSong>,
    private val localSongs: State<List<Song>>
) : () -> Unit {

    override fun invoke() {
        // Local songs are played even when online songs also exist. With both lists empty, nothing
        // plays.
        if (localSongs.value.isNotEmpty()) {
            viewModel.playSong(localSongs.value.first(), localSongs.value)
        } else if (onlineSongsList.isNotEmpty()) {
            // Online playback starts at the first song and uses the quality current at call time.
            viewModel.playerController.playOnlineSong(onlineSongsList.first(), onlineSongsList, viewModel.playbackQuality.value)
        }
    }
}
