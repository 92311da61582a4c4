package com.pelnotra.app.ui

import androidx.navigation.NavHostController

import com.pelnotra.app.ui.navigation.Screen

/**
 * Navigates to the Search screen, popping to Library first.
 */
internal class SearchNavigator(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.Search.route) {
            // Library is kept on the stack, so Back from Search returns there.
            popUpTo(Screen.Library.route)
            // Prevents a duplicate Search entry when it is already on top.
            launchSingleTop = true
        }
    }
}
