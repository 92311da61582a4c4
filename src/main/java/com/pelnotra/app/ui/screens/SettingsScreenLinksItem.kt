/*
 * Builds a settings card of link rows. While links are loading, or when the loaded list is empty,
 * it shows two fixed entries: a website and a Telegram group. Otherwise it shows one row per
 * AppLink, with dividers between the rows. Both states are read through `.value` during
 * composition, so the card is redrawn when the caller updates them. Every row's click goes to
 * `openLink`, which sends a view intent and falls back to a toast.
 */
package com.pelnotra.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotra.app.data.api.AppLink

/**
 * 官方链接与社区入口（加载中或没有动态链接时显示默认入口）
 */
@Composable
internal fun LazyItemScope.SettingsScreenLinksItem(
    isLoadingLinks: MutableState<Boolean>,
    context: Context,
    dynamicLinks: MutableState<List<AppLink>>
) {
    // The card is a translucent rounded surface that spans the list width, so all rows share one
    // background.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Loading is checked first, so links that were already loaded are hidden behind the
            // fixed entries while `isLoadingLinks` is true.
            if (isLoadingLinks.value) {
                SettingsItem(
                    icon = Icons.Default.Language,
                    title = "官方网站",
                    subtitle = "official-site.example",
                    onClick = { openLink(context, "https://official-site.example") }
                )
                Divider(modifier = Modifier.padding(horizontal = 16.dp))
                SettingsItem(
                    icon = Icons.Default.Group,
                    title = "加入群组",
                    subtitle = "Telegram 交流群",
                    onClick = { openLink(context, "https://t.me/example_group") }
                )
            } else if (dynamicLinks.value.isNotEmpty()) {
                // Each link's icon name is matched exactly and is case-sensitive. Any unmatched
                // name, such as "rss" or "GitHub", falls back to the generic link icon, while
                // "github" maps to `Code`. A null subtitle shows the raw URL instead.
                dynamicLinks.value.forEachIndexed { idx, link ->
                    SettingsItem(
                        icon = when (link.icon) {
                            "telegram" -> Icons.Default.Send
                            "github" -> Icons.Default.Code
                            "discord" -> Icons.Default.Forum
                            "group" -> Icons.Default.Group
                            "language" -> Icons.Default.Language
                            else -> when (link.icon) {
                                "info" -> Icons.Default.Info
                                "help" -> Icons.Default.Help
                                "star" -> Icons.Default.Star
                                "email" -> Icons.Default.Email
                                "download" -> Icons.Default.Download
                                else -> Icons.Default.Link
                            }
                        },
                        title = link.title,
                        subtitle = link.subtitle ?: link.url,
                        onClick = { openLink(context, link.url) }
                    )
                    // Dividers go only between rows. With three links, rows 0 and 1 get a divider
                    // below them and the last row does not.
                    if (idx < dynamicLinks.value.size - 1) {
                        Divider(modifier = Modifier.padding(horizontal = 16.dp))
                    }
                }
            } else {
                // This repeats the loading branch, so an empty link list looks the same as the
                // loading state.
                SettingsItem(
                    icon = Icons.Default.Language,
                    title = "官方网站",
                    subtitle = "official-site.example",
                    onClick = { openLink(context, "https://official-site.example") }
                )
                Divider(modifier = Modifier.padding(horizontal = 16.dp))
                SettingsItem(
                    icon = Icons.Default.Group,
                    title = "加入群组",
                    subtitle = "Telegram 交流群",
                    onClick = { openLink(context, "https://t.me/example_group") }
                )
            }
        }
    }
}

/**
 * 用外部应用打开链接
 */
private fun openLink(context: Context, url: String) {
    // Parses the URL as given and lets the system choose the external app that views it.
    // A link that no installed app opens only shows a toast.
    try {
        // `Uri.parse` does not check the URL, so a malformed link reaches the system as it is.
        // Only `ActivityNotFoundException` is caught, and any other exception from `startActivity`
        // propagates to the click handler.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
    }
}
