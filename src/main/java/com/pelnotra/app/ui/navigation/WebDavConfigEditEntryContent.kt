/*
 * Shows the WebDAV config editor for the back stack entry's configId. The screen gets the matching
 * saved config, or null for a new one. Save hands the view model a callback that pops the back
 * stack, and back pops it directly.
 */
package com.pelnotra.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotra.app.ui.screens.WebDavConfigEditScreen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class WebDavConfigEditEntryContent(
    private val viewModel: MusicViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument or an id of zero or below gives no config. For example, -1 skips the
        // lookup and passes null to the screen.
        val configId = backStackEntry.arguments?.getLong("configId") ?: -1L
        // The saved configs are only observed when an existing entry is being edited
        val config = if (configId > 0) {
            // If no saved config has this id, find returns null, which is the same result as the
            // new-entry case.
            viewModel.webDavConfigs.collectAsState().value.find { it.id == configId }
        } else null
        val isTesting by viewModel.webDavTesting.collectAsState()
        val testResult by viewModel.webDavTestResult.collectAsState()

        WebDavConfigEditScreen(
            config = config,
            isTesting = isTesting,
            testResult = testResult,
            onSave = { entity -> viewModel.saveWebDavConfig(entity) { navController.popBackStack() } },
            onTestConnection = { testConfig -> viewModel.testWebDavConnection(testConfig) },
            onBack = { navController.popBackStack() }
        )
    }
}
