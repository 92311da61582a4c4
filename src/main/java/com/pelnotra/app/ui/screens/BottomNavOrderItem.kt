/*
 * Renders the settings row for bottom navigation ordering. Tapping it runs a
 * ShowBottomNavOrderDialogAction, which sets the caller-owned showBottomNavOrderDialog flag to
 * true.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class BottomNavOrderItem(
    private val showBottomNavOrderDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsItem(
            icon = Icons.Default.SwapVert,
            title = "底部菜单排序",
            subtitle = "自定义底部导航栏顺序",
            onClick = remember { ShowBottomNavOrderDialogAction(showBottomNavOrderDialog) }
        )
    }
}
