/*
 * Supplies the top app bar's add button, which asks for the create-playlist dialog by setting
 * shared state to true.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Acciones del TopAppBar (Botón + para crear playlist) */
internal class TopAppBarActions(
    private val showCreateDialogState: MutableState<Boolean>
) {
    
    @Composable
    operator fun invoke(scope: RowScope) {
        // Nothing here sets the flag back to false, so pressing again while it is already true
        // changes nothing.
        IconButton(onClick = { showCreateDialog = true }) {
            Icon(Icons.Default.Add, contentDescription = "Create Playlist")
        }
    }
    
    private var showCreateDialog: Boolean
        get() = showCreateDialogState.value
        set(value) { showCreateDialogState.value = value }
}
