/*
 * Builds the side navigation drawer and the menu button that a screen uses to open it.
 * DrawerContent lists destinations as DrawerItem rows. Each row is highlighted when currentRoute
 * equals its route key, and clicking it passes that same key to onNavigate. The caller owns both
 * the current route and the drawer's open state, so these composables only report clicks. The
 * library, playlist and settings rows always appear, while the three flags decide whether the
 * search, online and webdav rows are composed.
 */
package com.pelnotra.app.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotra.app.ui.theme.appleMusicRed

@Composable
fun DrawerContent(
    currentRoute: String,
    showOnlineTab: Boolean,
    showSearchTab: Boolean,
    showWebDavTab: Boolean,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first and the 280dp width is appended after it, so every call
    // site gets the same width chain.
    ModalDrawerSheet(
        modifier = modifier.width(280.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "Sollin",
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
            color = appleMusicRed,
            style = MaterialTheme.typography.headlineMedium
        )

        Divider(modifier = Modifier.padding(vertical = 8.dp))

        // Selection is exact string equality, so a route such as "library/123" matches no row and
        // nothing is highlighted.
        DrawerItem(
            icon = Icons.Default.LibraryMusic,
            label = "资料库",
            selected = currentRoute == "library",
            onClick = { onNavigate("library") }
        )

        // When a flag is false the row is not composed at all and the rows below move up. If
        // showSearchTab is false while currentRoute is "search", no row is highlighted.
        if (showSearchTab) {
            DrawerItem(
                icon = Icons.Default.Search,
                label = "搜索",
                selected = currentRoute == "search",
                onClick = { onNavigate("search") }
            )
        }

        if (showOnlineTab) {
            DrawerItem(
                icon = Icons.Default.CloudQueue,
                label = "在线",
                selected = currentRoute == "online",
                onClick = { onNavigate("online") }
            )
        }

        DrawerItem(
            icon = Icons.Default.QueueMusic,
            label = "歌单",
            selected = currentRoute == "playlist",
            onClick = { onNavigate("playlist") }
        )

        if (showWebDavTab) {
            DrawerItem(
                icon = Icons.Default.Link,
                label = "连接",
                selected = currentRoute == "webdav",
                onClick = { onNavigate("webdav") }
            )
        }

        // This second divider sets the settings row apart from the content destinations above it.
        Divider(modifier = Modifier.padding(vertical = 8.dp))

        DrawerItem(
            icon = Icons.Default.Settings,
            label = "设置",
            selected = currentRoute == "settings",
            onClick = { onNavigate("settings") }
        )
    }
}

/**
 * Wraps NavigationDrawerItem so every row shares one padding, font size and color scheme, leaving
 * callers to supply only the icon, label, selection and click.
 */
@Composable
private fun DrawerItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val background = if (selected) appleMusicRed.copy(alpha = 0.12f) else Color.Transparent
    // A selected row draws its icon and label in appleMusicRed, and any other row uses the
    // surface's onSurface color. This color is passed straight to Icon and Text and agrees with
    // the colors given below.
    val contentColor = if (selected) appleMusicRed else MaterialTheme.colorScheme.onSurface

    NavigationDrawerItem(
        modifier = Modifier.padding(horizontal = 12.dp),
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null, tint = contentColor) },
        label = { Text(label, color = contentColor, fontSize = 16.sp) },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = appleMusicRed.copy(alpha = 0.12f),
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = appleMusicRed,
            unselectedIconColor = MaterialTheme.colorScheme.onSurface,
            selectedTextColor = appleMusicRed,
            unselectedTextColor = MaterialTheme.colorScheme.onSurface
        )
    )
}

/**
 * Stateless: it only forwards the click, so the caller decides what a tap does, such as opening
 * its drawer state.
 */
@Composable
fun DrawerMenuButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(Icons.Default.Menu, contentDescription = null)
    }
}
