/*
 * Navigates to the top-list detail screen and builds its route from the chosen item's id, name and
 * update frequency.
 */
package com.pelnotra.app.ui.navigation

import androidx.navigation.NavHostController
import com.pelnotra.app.data.api.TopListItem

internal class OpenTopListAction(private val navController: NavHostController) : (TopListItem) -> Unit {
    override fun invoke(topList: TopListItem) {
        navController.navigate(Screen.TopListDetail.createRoute(topList.id, topList.name, topList.updateFrequency))
    }
}
