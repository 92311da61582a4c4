/*
 * Renders a menu icon button that calls the supplied callback when tapped, or renders nothing when
 * no callback is given.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DrawerIconContent(private val onOpenDrawer: (() -> Unit)?) {
    @Composable
    operator fun invoke() {
        // A null callback leaves this composable empty instead of showing a button with no action.
        if (onOpenDrawer != null) {
            IconButton(onClick = onOpenDrawer) {
                Icon(Icons.Default.Menu, contentDescription = "Open Menu")
            }
        }
    }
}
