/*
 * Renders one list entry as a card and binds each card callback to that entry's config. Delete
 * only stores the config in the shared dialog state, leaving removal to whatever reads it.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnotra.app.data.entity.WebDavConfig

@Composable
fun LazyItemScope.WebDavConfigItemContent(items: List<WebDavConfig>, index: Int, onEditConfig: (WebDavConfig) -> Unit, onToggleEnabled: (WebDavConfig, Boolean) -> Unit, onConnectConfig: (WebDavConfig) -> Unit, onTestConnection: (WebDavConfig) -> Unit, showDeleteDialog: MutableState<WebDavConfig?>) {
    // Throws if index is outside items.
    val config = items[index]
    WebDavConfigCard(
        config = config,
        onEdit = remember(onEditConfig, config) { { onEditConfig(config) } },
        onDelete = remember(config) { { showDeleteDialog.value = config } },
        onToggleEnabled = remember(onToggleEnabled, config) { { enabled: Boolean -> onToggleEnabled(config, enabled) } },
        onConnect = remember(onConnectConfig, config) { { onConnectConfig(config) } },
        onTestConnection = remember(onTestConnection, config) { { onTestConnection(config) } }
    )
}
