package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.Song
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted list replaces _songs whole, so an empty list clears it.
 */
class SongsCollector(private val viewModel: MusicViewModel) : FlowCollector<List<Song>> {
    override suspend fun emit(value: List<Song>) {
        viewModel._songs.value = value
    }
}
