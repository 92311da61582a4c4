/*
 * Adapts a two-argument callback to a one-argument Boolean handler by fixing the config,
 * forwarding each received Boolean alongside it to onToggleEnabled.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.WebDavConfig

private class ToggleEnabledAction(
    private val onToggleEnabled: (WebDavConfig, Boolean) -> Unit,
    private val config: WebDavConfig
    ) : Function1<Boolean, Unit> {
        override operator fun invoke(it: Boolean) {
            onToggleEnabled(config, it)
        }
    }
