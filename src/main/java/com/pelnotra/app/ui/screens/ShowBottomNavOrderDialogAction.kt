/*
 * Click callback that sets the held showBottomNavOrderDialog state to true. Repeated calls leave
 * it true.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

class ShowBottomNavOrderDialogAction(
    private val showBottomNavOrderDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBottomNavOrderDialog.value = true
    }
}
