/*
 * Wraps the navigation controller's back stack pop as a no-argument function value, discarding its
 * Boolean result.
 */
package com.pelnotra.app.ui.navigation

import androidx.navigation.NavHostController

class PopBackStackAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
