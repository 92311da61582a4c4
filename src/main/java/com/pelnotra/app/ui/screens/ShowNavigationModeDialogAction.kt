/*
 * Click callback that sets the held showNavigationModeDialog state to true. Repeated calls leave
 * it true.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

class ShowNavigationModeDialogAction(
    private val showNavigationModeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNavigationModeDialog.value = true
    }
}
