/*
 * Parameterless handler that writes its captured config into the shared showDeleteDialog
 * MutableState, so Compose readers of that state recompose with the new value.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnotra.app.data.entity.WebDavConfig

private class ShowDeleteDialogAction(
    private val config: WebDavConfig,
    private val showDeleteDialog: MutableState<WebDavConfig?>
    ) : Function0<Unit> {
        override operator fun invoke() {
            showDeleteDialog.value = config
        }
    }
