package com.pelnotra.app.ui

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import com.pelnotra.app.ui.navigation.Screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Navigator that closes the navigation drawer and navigates to the target route,
 * popping back to Library (kept on the stack) and launching as single top.
 */
internal class DrawerRouteNavigator(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val drawerState: DrawerState,
) : (String) -> Unit {
    /**
     * Closing the drawer runs in a coroutine that is not awaited, so navigation starts while the
     * drawer is still animating shut.
     */
    override fun invoke(route: String) {
        scope.launch {
            drawerState.close()
        }
        navController.navigate(route) {
            // Library stays on the stack, so Back returns there.
            popUpTo(Screen.Library.route)
            launchSingleTop = true
        }
    }
}
