/*
 * Handles each emitted online song by asking the view model to load its lyrics and lyric offset,
 * then counts a play when its id differs from the shared previous id.
 */
package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.OnlineSong
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class OnlineSongCollector(
    private val viewModel: MusicViewModel,
    private val previousSongId: Ref.ObjectRef<String>
) : FlowCollector<OnlineSong?> {
    override suspend fun emit(value: OnlineSong?) {
        if (value != null) {
            viewModel.loadOnlineLyrics(value)
            viewModel.loadLyricOffset()
            // Re-emitting the same song reloads its lyrics but does not count another play.
            if (previousSongId.element != value.id) {
                viewModel.trackSongPlayed()
                previousSongId.element = value.id
            }
        } else {
            // A null online song clears the lyrics only when no local or WebDAV song is current,
            // so a switch to another source keeps that source's lyrics.
            if (viewModel.playerController.currentSong.value == null &&
                viewModel.playerController.currentWebDavSong.value == null) {
                viewModel._lyrics.value = emptyList()
            }
        }
    }
}
