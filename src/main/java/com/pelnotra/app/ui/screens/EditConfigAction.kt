/*
 * Captures a WebDavConfig with the edit callback, giving a parameterless handler that forwards
 * that same config when invoked.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.WebDavConfig

private class EditConfigAction(
    private val onEditConfig: (WebDavConfig) -> Unit,
    private val config: WebDavConfig
    ) : Function0<Unit> {
        override operator fun invoke() {
            onEditConfig(config)
        }
    }
