/*
 * Closes the theme dialog by setting its shared visibility flag to false whenever this action is
 * invoked.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

/** 隐藏主题对话框。 */
internal class HideThemeDialogAction(
    private val showThemeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showThemeDialog.value = false
    }
}
