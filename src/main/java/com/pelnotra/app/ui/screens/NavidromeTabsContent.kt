/*
 * Draws one Material 3 Tab for each NavidromeBrowseTab constant and shares the selectedTab state
 * among them. Clicking a tab writes that tab into the state, which redraws every tab. The selected
 * tab then shows bold text in appleMusicRed, and the others show normal text in onSurfaceVariant.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.pelnotra.app.ui.theme.appleMusicRed

@Composable
fun NavidromeTabsContent(
    selectedTab: MutableState<NavidromeBrowseTab>
) {
    // Tabs follow the enum's declaration order, so reordering the constants reorders the tabs.
    NavidromeBrowseTab.values().forEach { tab ->
        Tab(
            selected = selectedTab.value == tab,
            onClick = { selectedTab.value = tab },
            text = {
                Text(
                    text = when (tab) {
                        // This when is an expression, so it must cover every constant, and a new
                        // NavidromeBrowseTab constant will not compile until it gets a label here.
                        NavidromeBrowseTab.RANDOM -> "随机播放"
                        NavidromeBrowseTab.ARTISTS -> "艺术家"
                        NavidromeBrowseTab.ALBUMS -> "专辑"
                        NavidromeBrowseTab.PLAYLISTS -> "播放列表"
                    },
                    fontWeight = if (selectedTab.value == tab) FontWeight.Bold else FontWeight.Normal
                )
            },
            selectedContentColor = appleMusicRed,
            unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
