package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnotra.app.R
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.theme.appleMusicRed

/**
 * Local search: the query is owned by the caller (the view model's searchQuery), and the results
 * are the songs whose title, artist or album match it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    searchQuery: String,
    searchResults: List<Song>,
    currentSong: Song?,
    onSearchQueryChange: (String) -> Unit,
    onSongClick: (Song) -> Unit,
    onMenuClick: (() -> Unit)? = null,
    bottomContentPadding: Dp = 0.dp
) {
    Column(modifier = Modifier.fillMaxSize().padding(bottom = bottomContentPadding)) {
        TopAppBar(
            title = { Text(stringResource(R.string.search)) },
            navigationIcon = { DrawerIconContent(onMenuClick)() }
        )
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("歌曲、歌手、专辑") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (searchQuery.isNotEmpty()) {
                    IconButton(onClick = { onSearchQueryChange("") }) { Icon(Icons.Default.Clear, "Clear") }
                }
            },
            singleLine = true
        )
        if (searchQuery.isNotBlank() && searchResults.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.no_songs_found), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(searchResults, key = { it.id }) { song ->
                    LocalSongRow(song, isCurrent = currentSong?.id == song.id) { onSongClick(song) }
                }
            }
        }
    }
}

/** One local song: title over "artist · album", red while it is the current song. */
@Composable
internal fun LocalSongRow(song: Song, isCurrent: Boolean, trailing: @Composable (() -> Unit)? = null, onClick: () -> Unit) {
    ListItem(
        headlineContent = {
            Text(song.title, color = if (isCurrent) appleMusicRed else MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = {
            Text("${song.artist} · ${song.album}", maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        trailingContent = trailing,
        modifier = Modifier.clickable(onClick = onClick)
    )
}
