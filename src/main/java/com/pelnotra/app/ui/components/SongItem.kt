/*
 * Draws one local song as a full-width row: cover art, the title above an artist · album line, and
 * an add-to-playlist button at the end. Tapping the row calls onClick. The trailing button handles
 * its own clicks, so tapping it calls onAddToPlaylist instead. isCurrent only changes how the
 * title looks.
 */
package com.pelnotra.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.pelnotra.app.R
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.theme.appleMusicRed

/**
 * 本地歌曲行: cover, title and artist, the title in red while the song is the current one, and a
 * button that hands the song on to be added to a playlist.
 */
@Composable
fun SongItem(
    song: Song,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onAddToPlaylist: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The same music-note drawable is shown while the cover loads, when loading fails, and
        // when albumArtUri is null, so every row keeps a 48dp square image. Crop fills the rounded
        // square without stretching the image.
        AsyncImage(
            model = song.albumArtUri,
            contentDescription = "专辑封面",
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)),
            placeholder = painterResource(id = R.drawable.ic_music_note),
            error = painterResource(id = R.drawable.ic_music_note),
            fallback = painterResource(id = R.drawable.ic_music_note),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the texts all the width left after the cover and the button. This keeps
        // the button at the row's end and makes the single-line texts ellipsize instead of pushing
        // the button off.
        Column(modifier = Modifier.weight(1f)) {
            // The current song gets semibold weight and the accent color. Every other song uses
            // normal weight and onSurface.
            Text(
                song.title,
                fontSize = 15.sp,
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                color = if (isCurrent) appleMusicRed else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The fields are joined as given, so an empty album still leaves the separator, e.g.
            // "Artist · ".
            Text(
                "${song.artist} · ${song.album}",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        IconButton(onClick = onAddToPlaylist) {
            Icon(Icons.Default.PlaylistAdd, contentDescription = "添加到歌单")
        }
    }
}
