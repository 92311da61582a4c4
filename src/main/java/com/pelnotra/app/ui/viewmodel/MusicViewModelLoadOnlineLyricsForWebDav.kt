package com.pelnotra.app.ui.viewmodel

import android.util.Log

import androidx.lifecycle.viewModelScope

import com.pelnotra.app.data.entity.WebDavSong

import kotlinx.coroutines.launch

fun MusicViewModel.loadOnlineLyricsForWebDav(song: WebDavSong) {
    viewModelScope.launch {
        try {
            // The artist is added to the query only when it is non-empty and not the literal
            // checked here.
            val searchQuery = if (song.artist.isNotEmpty() && song.artist != "未知艺术家") {
                "${song.title} ${song.artist}"
            } else {
                song.title
            }

            val searchResult = onlineRepository.search(searchQuery, selectedPlatform.value, 5)
            searchResult.onSuccess { result ->
                if (result.songs.isNotEmpty()) {
                    // Prefer an exact title match, then a title-and-artist containment match;
                    // otherwise use the first of at most five results. An empty artist is
                    // contained in any name, so it matches on title alone.
                    val matchedSong = result.songs.find {
                        it.name.equals(song.title, ignoreCase = true) ||
                        (it.name.contains(song.title, ignoreCase = true) &&
                         it.artist.contains(song.artist, ignoreCase = true))
                    } ?: result.songs.first()

                    val lyricsResult = onlineRepository.getLyrics(matchedSong)
                    lyricsResult.onSuccess { lyrics ->
                        _lyrics.value = lyrics
                        Log.d("MusicViewModel", "Loaded ${lyrics.size} online lyrics for WebDAV song")
                    }.onFailure {
                        _lyrics.value = emptyList()
                    }
                } else {
                    _lyrics.value = emptyList()
                }
            }.onFailure {
                _lyrics.value = emptyList()
            }
        } catch (e: Exception) {
            Log.e("MusicViewModel", "Failed to load online lyrics for WebDAV: ${e.message}")
            _lyrics.value = emptyList()
        }
    }
}
