/*
 * Click callback that sets the held showFolderDialog state to true. It never sets the state back
 * to false.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

class ShowFolderDialogAction(
    private val showFolderDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFolderDialog.value = true
    }
}
