/*
 * Reacts to each emitted local song by loading its lyrics and lyric offset, then counts a play and
 * saves playing state when its id differs from the shared previous id.
 */
package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.Song
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class LocalSongCollector(
    private val viewModel: MusicViewModel,
    private val previousSongId: Ref.ObjectRef<Long>
) : FlowCollector<Song?> {
    override suspend fun emit(value: Song?) {
        // A null emission is ignored, so the current lyrics stay in place.
        value ?: return
        viewModel._lyrics.value = viewModel.repository.getLyrics(value)
        viewModel.loadLyricOffset()
        // 只在歌曲真正切换时记录
        if (previousSongId.element != value.id) {
            viewModel.trackSongPlayed()
            previousSongId.element = value.id
            viewModel.savePlayingState()
        }
    }
}
