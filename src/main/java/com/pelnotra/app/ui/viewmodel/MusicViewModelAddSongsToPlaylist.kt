package com.pelnotra.app.ui.viewmodel

import androidx.lifecycle.viewModelScope

import com.pelnotra.app.data.entity.Song

import kotlinx.coroutines.launch

/**
 * Returns at once; songs are then added one by one, in list order, in the background.
 */
fun MusicViewModel.addSongsToPlaylist(songs: List<Song>, playlistId: Long) {
    viewModelScope.launch {
        songs.forEach { song ->
            playlistRepository.addSongToPlaylist(playlistId, song)
        }
    }
}
