/*
 * Builds the rows of a LazyColumn from a list of local songs. Each song becomes a LocalSongItem
 * keyed by its id, and a fixed 16dp spacer follows the songs.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotra.app.data.entity.Song

internal class FilteredLocalSongsContent(
    private val filteredLocalSongs: List<Song>,
    private val currentSong: Song?,
    private val onPlaySong: (Song) -> Unit,
    private val onRemoveSong: (Long) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Keys come from song ids, so ids must be unique within the list, because Compose rejects
        // duplicate keys. Every row gets a null content type.
        lazyColumn.items(
            count = filteredLocalSongs.size,
            key = { index -> filteredLocalSongs[index].id },
            contentType = { null },
        ) { index ->
            val song = filteredLocalSongs[index]
            // Matches by id rather than by object identity. When there is no current song, no row
            // is marked as playing.
            val isPlaying = currentSong?.id == song.id
            LocalSongItem(
                song = song,
                isPlaying = isPlaying,
                onClick = remember(onPlaySong, song) { { onPlaySong(song) } },
                onRemove = remember(onRemoveSong, song) { { onRemoveSong(song.id) } },
            )
        }

        // Added after the songs, so the spacer stays last even when the list is empty.
        lazyColumn.item { Spacer(modifier = Modifier.height(16.dp)) }
    }
}
