/*
 * Handles each emitted WebDAV song by loading its metadata and lyric offset, then counts a play
 * when its id differs from the shared previous id.
 */
package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.WebDavSong
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class WebDavSongCollector(
    private val viewModel: MusicViewModel,
    private val previousSongId: Ref.ObjectRef<String>
) : FlowCollector<WebDavSong?> {
    override suspend fun emit(value: WebDavSong?) {
        if (value != null) {
            viewModel.loadWebDavSongMetadata(value)
            viewModel.loadLyricOffset()
            // Repeated emissions of the same song reload its metadata but count only one play.
            if (previousSongId.element != value.id) {
                viewModel.trackSongPlayed()
                previousSongId.element = value.id
            }
        } else {
            // A null emission clears the lyrics only when neither a local nor an online song is
            // current, so lyrics from another source stay in place.
            if (viewModel.playerController.currentSong.value == null &&
                viewModel.playerController.currentOnlineSong.value == null) {
                viewModel._lyrics.value = emptyList()
            }
        }
    }
}
