package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

/** Lambda para seleccionar la primera tab (Playlists) */
private class SelectFirstTabAction(
    private val selectedTabState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Index 0 is the Playlists tab, matching the order in TabsContent.
        selectedTabState.value = 0
    }
}
