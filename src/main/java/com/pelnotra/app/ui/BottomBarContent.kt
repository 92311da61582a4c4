/*
 * Builds the app's bottom navigation bar from an ordered list of tab ids, mapping each known id to
 * a navigation destination. Content is the entry point: it draws nothing in drawer mode and
 * otherwise animates BottomBarRow in and out according to showBottomBar. BottomBarRow walks
 * bottomNavOrder and sends each tap through navController, so every tab except Library sits one
 * level above Library on the back stack. The Library tab also keeps a remembered tap time, so a
 * quick second tap opens the player when any of the three current-song states holds a song. The
 * plain constructor values, including currentRoute for the selected highlight, are fixed for each
 * instance, while the State values are read when composing or tapping.
 */
package com.pelnotra.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.theme.appleMusicRed

/**
 * 底部导航栏Composable内容
 */
class BottomBarContent(
    private val useDrawerNav: Boolean,
    private val showBottomBar: Boolean,
    private val bottomNavOrder: State<List<String>>,
    private val currentRoute: String,
    private val showSearchTab: Boolean,
    private val showOnlineTab: Boolean,
    private val showWebDavTab: Boolean,
    private val navController: NavHostController,
    private val currentSong: State<Song?>,
    private val currentOnlineSong: State<OnlineSong?>,
    private val currentWebDavSong: State<WebDavSong?>
) {
    /**
     * Emits no UI at all when useDrawerNav is true, so in drawer mode showBottomBar has no effect.
     */
    @Composable
    fun Content() {
        if (!useDrawerNav) {
            // Enter and exit each join a vertical slide with a fade using +, so both run together
            // for 200 ms; the offset lambdas return the full height (it), so the bar slides from
            // and to just below its resting place.
            AnimatedVisibility(
                visible = showBottomBar,
                enter = slideInVertically(
                    animationSpec = tween(200),
                    initialOffsetY = { it }
                ) + fadeIn(animationSpec = tween(200)),
                exit = slideOutVertically(
                    animationSpec = tween(200),
                    targetOffsetY = { it }
                ) + fadeOut(animationSpec = tween(200))
            ) {
                // AnimatedVisibility removes this content after the exit animation, so the
                // remembered tap time inside BottomBarRow is lost while the bar is hidden and
                // starts again at 0.
                BottomBarRow()
            }
        }
    }

    @Composable
    private fun BottomBarRow() {
        // Time in ms of the last Library tap that went to Library, where 0 means there is no
        // pending first tap; since now - 0 is huge, a first tap never counts as a double tap.
        var lastLibraryClickTime by remember { mutableStateOf(0L) }

        // A surface color at 95% opacity lets content behind show faintly, and tonalElevation 0
        // keeps Material 3 from tinting the container.
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
            tonalElevation = 0.dp
        ) {
            // Reading bottomNavOrder.value during composition subscribes to it, so a new order
            // recomposes the bar; the when has no else, so an unknown id draws nothing, an id
            // listed twice draws twice, and a hidden tab leaves no gap.
            bottomNavOrder.value.forEach { itemId ->
                when (itemId) {
                    "library" -> NavigationBarItem(
                        selected = currentRoute == Screen.Library.route,
                        onClick = {
                            val now = System.currentTimeMillis()
                            if (now - lastLibraryClickTime < CooldownConfig.DOUBLE_TAP_THRESHOLD_MS &&
                                (currentSong.value != null || currentOnlineSong.value != null || currentWebDavSong.value != null)
                            ) {
                                // Double-tap path, e.g. taps at 5000 ms and 5000 + d ms with d
                                // below DOUBLE_TAP_THRESHOLD_MS while a song is set; the song
                                // states are read inside onClick, so their values at tap time
                                // count, and with no popUpTo the Player is pushed above the
                                // current stack, so back returns to where the tap happened.
                                navController.navigate(Screen.Player.route) {
                                    // If Player is already on top, a double tap reuses it instead
                                    // of stacking a second copy.
                                    launchSingleTop = true
                                }
                                // Resetting to 0 makes a third quick tap count as a new first tap,
                                // so it goes to Library instead of opening Player again.
                                lastLibraryClickTime = 0L
                            } else {
                                // Also reached on a quick second tap when no song is set; that tap
                                // only refreshes the stored time and navigates to Library again.
                                lastLibraryClickTime = now
                                navController.navigate(Screen.Library.route) {
                                    // inclusive = true clears Library and everything above it
                                    // before navigating, and without saveState the state of the
                                    // tab being left is dropped, not kept for a later
                                    // restoreState.
                                    popUpTo(Screen.Library.route) { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = Icons.Filled.LibraryMusic,
                                contentDescription = "Library"
                            )
                        },
                        label = {
                            Text(
                                "Library",
                                fontWeight = FontWeight.Bold
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = appleMusicRed,
                            selectedTextColor = appleMusicRed,
                            indicatorColor = MaterialTheme.colorScheme.surface,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )
                    "search" -> if (showSearchTab) NavigationBarItem(
                        selected = currentRoute == Screen.Search.route,
                        onClick = {
                            navController.navigate(Screen.Search.route) {
                                // Pops whatever sits above Library and saves its state, so the
                                // stack holds at most Library plus one tab and back from Search
                                // returns to Library.
                                popUpTo(Screen.Library.route) { saveState = true }
                                // Tapping the tab that is already selected does not push a
                                // duplicate Search entry.
                                launchSingleTop = true
                                // Restores the state Search had when another tab's saveState
                                // popped it, such as nested screens it had opened.
                                restoreState = true
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = Icons.Filled.Search,
                                contentDescription = "Search"
                            )
                        },
                        label = {
                            Text(
                                "Search",
                                fontWeight = FontWeight.Bold
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = appleMusicRed,
                            selectedTextColor = appleMusicRed,
                            indicatorColor = MaterialTheme.colorScheme.surface,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )
                    "playlist" -> NavigationBarItem(
                        selected = currentRoute == Screen.Playlist.route,
                        onClick = {
                            navController.navigate(Screen.Playlist.route) {
                                // Same pop, save and restore rules as Search, so Playlists keeps
                                // its nested screens across tab switches and back leads to
                                // Library.
                                popUpTo(Screen.Library.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.PlaylistPlay,
                                contentDescription = "Playlists"
                            )
                        },
                        label = {
                            Text(
                                "Playlists",
                                fontWeight = FontWeight.Bold
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = appleMusicRed,
                            selectedTextColor = appleMusicRed,
                            indicatorColor = MaterialTheme.colorScheme.surface,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )
                    "online" -> if (showOnlineTab) NavigationBarItem(
                        selected = currentRoute == Screen.Online.route,
                        onClick = {
                            navController.navigate(Screen.Online.route) {
                                // Same pop, save and restore rules as Search; the item is drawn
                                // only while showOnlineTab is true.
                                popUpTo(Screen.Library.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = Icons.Filled.Cloud,
                                contentDescription = "Online"
                            )
                        },
                        label = {
                            Text(
                                "Online",
                                fontWeight = FontWeight.Bold
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = appleMusicRed,
                            selectedTextColor = appleMusicRed,
                            indicatorColor = MaterialTheme.colorScheme.surface,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )
                    "webdav" -> if (showWebDavTab) NavigationBarItem(
                        selected = currentRoute == Screen.WebDav.route,
                        onClick = {
                            navController.navigate(Screen.WebDav.route) {
                                // Same pop, save and restore rules as Search; the item is drawn
                                // only while showWebDavTab is true.
                                popUpTo(Screen.Library.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = Icons.Outlined.Cloud,
                                contentDescription = "WebDAV"
                            )
                        },
                        label = {
                            Text(
                                "WebDAV",
                                fontWeight = FontWeight.Bold
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = appleMusicRed,
                            selectedTextColor = appleMusicRed,
                            indicatorColor = MaterialTheme.colorScheme.surface,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )
                    "settings" -> NavigationBarItem(
                        selected = currentRoute == Screen.Settings.route,
                        onClick = {
                            navController.navigate(Screen.Settings.route) {
                                // Pops entries above Library without saveState, so the state of
                                // the tab being left is dropped, and with no restoreState Settings
                                // itself opens with nothing restored.
                                popUpTo(Screen.Library.route)
                                // Repeated taps on Settings while it is on top do not stack extra
                                // copies.
                                launchSingleTop = true
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = Icons.Outlined.Settings,
                                contentDescription = "Set"
                            )
                        },
                        label = {
                            Text(
                                "Set",
                                fontWeight = FontWeight.Bold
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = appleMusicRed,
                            selectedTextColor = appleMusicRed,
                            indicatorColor = MaterialTheme.colorScheme.surface,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    )
                }
            }
        }
    }
}
