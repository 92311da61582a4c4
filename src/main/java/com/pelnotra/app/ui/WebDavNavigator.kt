package com.pelnotra.app.ui

import androidx.navigation.NavHostController

import com.pelnotra.app.ui.navigation.Screen

/**
 * Navigates to the WebDAV screen.
 * Pops to Library first, then pushes WebDAV.
 */
internal class WebDavNavigator(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.WebDav.route) {
            // Library is kept on the stack, so Back from WebDAV returns there.
            popUpTo(Screen.Library.route)
            // Prevents a duplicate WebDAV entry when it is already on top.
            launchSingleTop = true
        }
    }
}
