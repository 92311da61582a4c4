/*
 * Plays a chosen local song with the song list, which is read from its State at each call rather
 * than at construction.
 */
package com.pelnotra.app.ui.navigation

import androidx.compose.runtime.State
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.viewmodel.MusicViewModel

class PlaySongAction(
    private val viewModel: MusicViewModel,
    private val localSongs: State<List<Song>>
) : (Song) -> Unit {

    override fun invoke(song: Song) {
        viewModel.playSong(song, localSongs.value)
    }
}
