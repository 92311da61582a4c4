/*
 * Shows the navigation mode settings row and picks its icon and subtitle from the navigationMode
 * string. On tap, a remembered ShowNavigationModeDialogAction sets the caller's
 * showNavigationModeDialog flag to true.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class NavigationModeItem(
    private val navigationMode: String,
    private val showNavigationModeDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only the exact string "drawer" selects the menu icon. Any other value, including an
        // empty or differently cased one, falls through to the bottom-navigation icon.
        val navIcon = if (navigationMode == "drawer") Icons.Default.Menu else Icons.Default.ViewModule
        // This uses the same test as the icon, so the icon and subtitle always describe the same
        // mode.
        val navSubtitle = if (navigationMode == "drawer") "侧边抽屉" else "底部导航栏"
        SettingsItem(
            icon = navIcon,
            title = "导航模式",
            subtitle = navSubtitle,
            onClick = remember { ShowNavigationModeDialogAction(showNavigationModeDialog) }
        )
    }
}
