/*
 * Renders a switch row for the search tab. searchTabEnabled sets both the checked state and the
 * subtitle, and each toggle passes the new value to onSearchTabEnabledChange.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable

class SearchTabItem(
    private val searchTabEnabled: Boolean,
    private val onSearchTabEnabledChange: (Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The row keeps no state of its own. The checked value shown comes only from
        // searchTabEnabled as passed in.
        SettingsItemWithSwitch(
            icon = Icons.Default.Search,
            title = "搜索标签",
            subtitle = if (searchTabEnabled) "显示搜索导航项" else "已隐藏搜索导航项",
            checked = searchTabEnabled,
            onCheckedChange = onSearchTabEnabledChange
        )
    }
}
