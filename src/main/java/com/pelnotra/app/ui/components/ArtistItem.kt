/*
 * Draws one artist as a full-width tappable row. The row holds a tinted circle with a person icon,
 * then the artist's name above a line with the song and album counts. The whole row, padding
 * included, is the click target. The counts come straight from the Artist fields with no other
 * formatting.
 */
package com.pelnotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.ui.theme.appleMusicRed

/**
 * 艺术家行: a round placeholder, the name, and how many songs and albums the artist has.
 */
@Composable
fun ArtistItem(
    artist: Artist,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle is 48dp, with the accent color at 15% opacity behind an icon in the same
        // color. clip comes before background, so the fill is cut to the circle.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(appleMusicRed.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative, so it has no content description and only the two texts
            // carry meaning.
            Icon(Icons.Default.Person, contentDescription = null, tint = appleMusicRed)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(artist.name, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // This line has no maxLines, so a long count line wraps. For example, songCount 12 and
            // albumCount 3 read "12 首歌曲 · 3 张专辑".
            Text(
                "${artist.songCount} 首歌曲 · ${artist.albumCount} 张专辑",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
