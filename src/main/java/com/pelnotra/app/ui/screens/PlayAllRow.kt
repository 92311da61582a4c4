/*
 * Draws the 播放全部 header row above an online song list, handing the list's first song to
 * onSongClick when the row is tapped and showing the song count beside the label. It renders
 * nothing for an empty list.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotra.app.data.entity.OnlineSong

/**
 * 构建播放全部按钮区域
 */
@androidx.compose.runtime.Composable
internal fun PlayAllRow(
    songs: List<OnlineSong>,
    isLoading: Boolean,
    onSongClick: (OnlineSong) -> Unit
) {
    // The row is hidden for an empty list, so songs.first() below has an element.
    if (songs.isNotEmpty()) {
        // The whole row is the tap target. The click lambda checks isNotEmpty again against the
        // songs captured at composition, and only songs.first() goes to onSongClick; the row
        // itself starts nothing beyond that one call.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { if (songs.isNotEmpty()) onSongClick(songs.first()) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon only decorates the label, and the label text repeats its content
            // description.
            Icon(Icons.Default.PlayArrow, contentDescription = "播放全部")
            Spacer(modifier = Modifier.width(8.dp))
            Text("播放全部")
            Spacer(modifier = Modifier.width(4.dp))
            // Shows the size of the list passed in. The hint after it appears only while isLoading
            // is true.
            Text("(${songs.size})", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The extra spacer sits inside the branch, so no trailing gap is left after the count
            // when nothing is loading.
            if (isLoading) {
                Spacer(modifier = Modifier.width(8.dp))
                Text("加载全部歌曲...", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
