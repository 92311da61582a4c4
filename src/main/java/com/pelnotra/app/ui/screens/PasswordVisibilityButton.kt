/*
 * Draws an icon button that shows the current visibility icon and, on click, flips the shared
 * showPassword flag through a remembered TogglePasswordVisibility.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PasswordVisibilityButton(private val showPassword: MutableState<Boolean>) : @Composable () -> Unit {

    @Composable
    override fun invoke() {

        // The toggle is remembered once, so clicks always flip the state object captured on first
        // composition.
        IconButton(
            onClick = remember { TogglePasswordVisibility(showPassword) }
        ) { PasswordVisibilityIcon(showPassword).invoke() }

    }

}
