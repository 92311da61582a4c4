/*
 * Renders one config card per list position: a caller passes an index, the config there is looked
 * up, and each card action goes to the shared handler with that config attached.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotra.app.data.entity.NavidromeConfig

/**
 * Item content for the config list: shows a [NavidromeConfigCard] for the config at the given index.
 */
internal class ConfigItemContent(
    private val items: List<NavidromeConfig>,
    private val onEditConfig: (NavidromeConfig) -> Unit,
    private val onDeleteConfig: (NavidromeConfig) -> Unit,
    private val onToggleEnabled: (NavidromeConfig, Boolean) -> Unit,
    private val onConnectConfig: (NavidromeConfig) -> Unit,
    private val onTestConnection: (NavidromeConfig) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws.
        val config = items[index]
        // Each lambda captures this config, so callbacks always report the card's own entry.
        NavidromeConfigCard(
            config = config,
            onEdit = { onEditConfig(config) },
            onDelete = { onDeleteConfig(config) },
            onToggleEnabled = { enabled -> onToggleEnabled(config, enabled) },
            onConnect = { onConnectConfig(config) },
            onTestConnection = { onTestConnection(config) }
        )
    }
}
