/*
 * Renders the theme settings row and maps the current ThemeMode to an icon and a subtitle. On tap,
 * a remembered ShowThemeDialogAction sets the caller's showThemeDialog flag to true.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnotra.app.ui.theme.ThemeMode

class ThemeItem(
    private val themeMode: ThemeMode,
    private val showThemeDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both `when` expressions cover LIGHT, DARK and SYSTEM with no else branch. Adding a
        // ThemeMode value stops them compiling until each gets a branch for it.
        val themeIcon = when (themeMode) {
            ThemeMode.LIGHT -> Icons.Default.LightMode
            ThemeMode.DARK -> Icons.Default.DarkMode
            ThemeMode.SYSTEM -> Icons.Default.Contrast
        }

        val themeSubtitle = when (themeMode) {
            ThemeMode.LIGHT -> "浅色模式"
            ThemeMode.DARK -> "深色模式"
            ThemeMode.SYSTEM -> "跟随系统"
        }

        // The remembered action is created once and reused across recompositions, even when
        // themeMode changes.
        SettingsItem(
            icon = themeIcon,
            title = "主题",
            subtitle = themeSubtitle,
            onClick = remember { ShowThemeDialogAction(showThemeDialog) }
        )
    }
}
