/*
 * Draws the header of an album's detail list from one Album: a square cover, title, artist, a year
 * and song-count line, and a play-all button. The caller supplies the album, the play callback and
 * a function that turns the album's coverArt string into an image URL. Each optional field drops
 * out of the layout when it is null.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pelnotra.app.data.navidrome.Album
import com.pelnotra.app.ui.theme.appleMusicRed

// Header item of the album detail list: cover, title, artist, year/song count and the play-all button.
internal class NavidromeAlbumDetailHeader(
    private val album: Album,
    private val onPlayAll: () -> Unit,
    private val getCoverUrl: (String) -> String
) {
    /**
     * Operator invoke lets a holder call header(scope) like a composable inside a lazy list item;
     * it reads the album on each composition and keeps no state of its own.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // Centered children keep each line under the cover; titles have no maxLines, so long ones
        // wrap.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 封面
            Box(
                modifier = Modifier
                    .size(200.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            ) {
                // With no coverArt, no image is requested and the box shows only its
                // surfaceVariant fill as a placeholder; otherwise Crop fills the 200dp square,
                // trimming a non-square cover.
                album.coverArt?.let { coverArt ->
                    AsyncImage(
                        model = getCoverUrl(coverArt),
                        contentDescription = album.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 专辑名
            Text(
                text = album.name,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            // 艺术家
            album.artist?.let { artist ->
                Text(
                    text = artist,
                    color = appleMusicRed,
                    fontSize = 16.sp
                )
            }

            // 年份和歌曲数
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                album.year?.let { year ->
                    Text(
                        text = year.toString(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The 8dp gap sits inside the year branch, so when year is null the song count
                    // starts at the left edge with no empty gap.
                    Spacer(Modifier.width(8.dp))
                }
                // The count comes first, so 12 shows as "12 首歌曲"; a null songCount leaves only the
                // year, or an empty row.
                album.songCount?.let { count ->
                    Text(
                        text = "$count 首歌曲",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 播放按钮
            Button(
                onClick = onPlayAll,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = appleMusicRed)
            ) {
                // Pressing the button calls onPlayAll with no arguments; the code that built this
                // header decides which songs play.
                Text("播放全部")
            }
        }
    }
}
