/*
 * Renders one song from a list as a row in one of two modes, chosen by a shared multi-select flag.
 * In multi-select mode, both the row and its checkbox toggle the song's id in a shared set of
 * selected ids. Otherwise the row hands off to SongItem, which marks the song current when its id
 * matches currentSong. A tap there goes to onSongClick, and the add action stores the song in the
 * shared songToAdd holder. The caller owns all three MutableState holders, so writes here reach
 * every other reader.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.components.SongItem
import com.pelnotra.app.ui.theme.appleMusicRed

@Composable
fun LazyItemScope.LibrarySongRow(
    items: List<Song>,
    index: Int,
    currentSong: Song?,
    onSongClick: (Song) -> Unit,
    isMultiSelectMode: MutableState<Boolean>,
    selectedSongs: MutableState<Set<Long>>,
    songToAdd: MutableState<Song?>
) {
    // Index must lie within items, or this throws.
    val song = items[index]
    
    if (isMultiSelectMode.value) {
        // Keyed on song only; the lambda reads selectedSongs.value at click time, so it always
        // toggles against the latest set rather than a captured copy.
        val onRowClick = remember(song) {
            {
                val currentSet = selectedSongs.value
                // Toggle example: with {3, 7}, song 7 gives {3} and song 9 gives {3, 7, 9};
                // assigning a new set is what makes the state change visible.
                selectedSongs.value = if (currentSet.contains(song.id)) {
                    currentSet - song.id
                } else {
                    currentSet + song.id
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onRowClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val isSelected = selectedSongs.value.contains(song.id)
            // Ignores the checkbox's requested value and toggles exactly like the row, so both
            // paths stay consistent.
            val onCheckedChange = remember(song) {
                { _: Boolean ->
                    val currentSet = selectedSongs.value
                    selectedSongs.value = if (currentSet.contains(song.id)) {
                        currentSet - song.id
                    } else {
                        currentSet + song.id
                    }
                }
            }

            Checkbox(
                checked = isSelected,
                onCheckedChange = onCheckedChange,
                colors = CheckboxDefaults.colors(checkedColor = appleMusicRed)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the text column whatever width the checkbox and spacer leave.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    song.title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1
                )
                Text(
                    song.artist,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1
                )
            }
        }
    } else {
        // A null currentSong makes this false.
        val isCurrent = currentSong?.id == song.id
        val onClick = remember(onSongClick, song) { { onSongClick(song) } }
        // Writes the tapped song into the caller's holder, where other code can pick it up.
        val onAdd = remember(song) { { songToAdd.value = song } }

        SongItem(
            song = song,
            isCurrent = isCurrent,
            onClick = onClick,
            onAddToPlaylist = onAdd
        )
    }
}
