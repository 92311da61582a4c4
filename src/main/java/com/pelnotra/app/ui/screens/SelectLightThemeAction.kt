/*
 * Passes the light theme choice to the caller's callback first, then closes the theme dialog by
 * clearing its shared visibility flag.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnotra.app.ui.theme.ThemeMode

/** 选择浅色主题。 */
internal class SelectLightThemeAction(
    private val onThemeModeChange: (ThemeMode) -> Unit,
    private val showThemeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onThemeModeChange(ThemeMode.LIGHT)
        showThemeDialog.value = false
    }
}
