/*
 * Holds an add-config callback and renders it as a lazy-list item: a centered gray hint line above
 * an outlined button that invokes that callback. Content is an extension on LazyItemScope, so it
 * can only be called from inside a lazy list item block.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotra.app.ui.theme.appleMusicRed

internal class WebDavEmptyStateItem(
    private val onAddConfig: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
            // Full width plus 32dp vertical padding gives the Box room to center the column in
            // both axes.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("暂无 WebDAV 连接", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The callback is passed directly as onClick, so each tap calls onAddConfig
                    // with no wrapping.
                    OutlinedButton(
                        onClick = onAddConfig,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = appleMusicRed),
                    ) {
                        Text("添加 WebDAV 连接")
                    }
                }
            }
    }
}
