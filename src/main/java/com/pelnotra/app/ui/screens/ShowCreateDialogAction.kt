package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

/** Lambda para abrir el diálogo de crear playlist */
private class ShowCreateDialogAction(
    private val showCreateDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only ever sets the flag to true; this never closes the dialog.
        showCreateDialogState.value = true
    }
}
