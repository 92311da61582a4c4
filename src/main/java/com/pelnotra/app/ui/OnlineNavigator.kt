package com.pelnotra.app.ui

import androidx.navigation.NavHostController

import com.pelnotra.app.ui.navigation.Screen

/**
 * Navigates to the Online screen.
 * Pops to Library first, then pushes Online.
 */
internal class OnlineNavigator(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.Online.route) {
            // Library is kept on the stack, so Back from Online returns there.
            popUpTo(Screen.Library.route)
            // Prevents a duplicate Online entry when it is already on top.
            launchSingleTop = true
        }
    }
}
