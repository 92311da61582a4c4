/*
 * Invoking this no-argument callback publishes its song into a shared nullable state, replacing
 * any previous value there.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnotra.app.data.entity.OnlineSong

internal class AddSongAction(
    private val song: OnlineSong,
    private val songToAddState: MutableState<OnlineSong?>
) : Function0<Unit> {
    override operator fun invoke() {
        songToAddState.value = song
    }
}
