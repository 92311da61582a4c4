package com.pelnotra.app.ui

import androidx.navigation.NavHostController

import com.pelnotra.app.ui.navigation.Screen

/**
 * Navigates to the Playlist screen.
 * Pops to Library first, then pushes Playlist.
 */
internal class PlaylistNavigator(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.Playlist.route) {
            // Library is kept on the stack, so Back from Playlist returns there.
            popUpTo(Screen.Library.route)
            // Prevents a duplicate Playlist entry when it is already on top.
            launchSingleTop = true
        }
    }
}
