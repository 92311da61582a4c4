package com.pelnotra.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Contenido de los tabs (Playlists / En Todos) */
internal class TabsContent(
    private val effectiveTab: Int,
    private val selectedTabState: MutableState<Int>
) {
    
    @Composable
    operator fun invoke() {
        // A tap writes through the selectedTab property to the shared state. The highlight changes
        // only when the caller recomposes with a new effectiveTab.
        Tab(
            selected = effectiveTab == 0,
            onClick = { selectedTab = 0 },
            text = { Text("Playlists") },
            icon = { Icon(Icons.Default.PlayArrow, contentDescription = null) }
        )
        Tab(
            selected = effectiveTab == 1,
            onClick = { selectedTab = 1 },
            text = { Text("En Todos") },
            icon = { Icon(Icons.Default.Home, contentDescription = null) }
        )
    }
    
    /**
     * Delegates reads and writes to the shared state, so changes made here are seen by every
     * holder of that state.
     */
    private var selectedTab: Int
        get() = selectedTabState.value
        set(value) { selectedTabState.value = value }
}
