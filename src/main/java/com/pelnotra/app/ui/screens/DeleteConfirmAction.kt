/*
 * Wraps a config, its delete callback and the shared dialog state, so calling this deletes that
 * config and then closes the dialog.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnotra.app.data.entity.WebDavConfig

internal class DeleteConfirmAction(
        private val config: WebDavConfig,
        private val onDeleteConfig: (WebDavConfig) -> Unit,
        private val showDeleteDialog: MutableState<WebDavConfig?>
) : () -> Unit {
    override fun invoke() {
        onDeleteConfig(config)
        // Runs after the delete, so the dialog stays open until the callback returns.
        showDeleteDialog.value = null
    }
}
