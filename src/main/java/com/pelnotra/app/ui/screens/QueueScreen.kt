package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController
import com.pelnotra.app.ui.theme.appleMusicRed
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 播放队列: the controller keeps one queue at a time (local, online or WebDAV; playing from one
 * source empties the others), shown with the current index; a tap plays that entry, the cross
 * removes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueScreen(viewModel: MusicViewModel, navController: NavHostController) {
    val controller = viewModel.playerController
    val localQueue by controller.playlist.collectAsState()
    val onlineQueue by controller.onlinePlaylist.collectAsState()
    val webDavQueue by controller.webDavPlaylist.collectAsState()
    val currentIndex by controller.currentIndex.collectAsState()

    // Title and artist of each entry, with the controller's calls for that source.
    val entries: List<Pair<String, String>>
    val playAt: (Int) -> Unit
    val removeAt: (Int) -> Unit
    when {
        localQueue.isNotEmpty() -> {
            entries = localQueue.map { it.title to it.artist }
            playAt = controller::playAtIndex
            removeAt = controller::removeFromQueue
        }
        onlineQueue.isNotEmpty() -> {
            entries = onlineQueue.map { it.name to it.artist }
            playAt = controller::playOnlineAtIndex
            removeAt = controller::removeFromOnlineQueue
        }
        else -> {
            entries = webDavQueue.map { it.title to it.artist }
            playAt = controller::playWebDavAtIndex
            removeAt = controller::removeFromWebDavQueue
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("播放队列 (${entries.size})") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
            },
            actions = {
                TextButton(onClick = { controller.clearQueue() }, enabled = entries.isNotEmpty()) { Text("清空") }
            }
        )
        if (entries.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("播放队列为空", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(entries.size) { index ->
                    val (title, artist) = entries[index]
                    val isCurrent = index == currentIndex
                    ListItem(
                        headlineContent = {
                            Text(title, color = if (isCurrent) appleMusicRed else MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        supportingContent = { Text(artist, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        leadingContent = { Text("${index + 1}", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        trailingContent = {
                            IconButton(onClick = { removeAt(index) }) { Icon(Icons.Default.Close, contentDescription = "移除 $title") }
                        },
                        modifier = Modifier.clickable { playAt(index) }
                    )
                }
            }
        }
    }
}
