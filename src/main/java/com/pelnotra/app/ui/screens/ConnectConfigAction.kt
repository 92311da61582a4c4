/*
 * Binds one WebDavConfig to a connect callback so it can serve as a parameterless click handler.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.WebDavConfig

private class ConnectConfigAction(
    private val onConnectConfig: (WebDavConfig) -> Unit,
    private val config: WebDavConfig
    ) : Function0<Unit> {
        override operator fun invoke() {
            onConnectConfig(config)
        }
    }
