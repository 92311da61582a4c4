/*
 * Shows the current version as one tappable row inside a translucent rounded card. The version
 * text gets a "v" prefix, so "1.2.0" is shown as "v1.2.0". Tapping the row only calls the caller's
 * `onCheckUpdate`, and any update check lives there.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 版本信息项
 */
@Composable
internal fun LazyItemScope.SettingsScreenVersionItem(
    currentVersion: String,
    onCheckUpdate: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        // The click handler is passed through unchanged, so this row keeps no state of its own.
        SettingsItem(
            icon = Icons.Default.Info,
            title = "当前版本",
            subtitle = "v$currentVersion",
            onClick = onCheckUpdate
        )
    }
}
