/*
 * Click callback that sets the held showThemeDialog state to true. It never sets the state back to
 * false.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

class ShowThemeDialogAction(
    private val showThemeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showThemeDialog.value = true
    }
}
