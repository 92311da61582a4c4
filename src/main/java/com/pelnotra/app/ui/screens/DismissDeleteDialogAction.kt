/*
 * Closes the delete dialog by clearing the shared dialog state, without deleting anything.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnotra.app.data.entity.WebDavConfig

internal class DismissDeleteDialogAction(private val showDeleteDialog: MutableState<WebDavConfig?>) :
        () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = null
    }
}
