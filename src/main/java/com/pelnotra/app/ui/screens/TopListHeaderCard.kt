/*
 * Renders a full-width header card for a song list: a text column showing how many songs it holds,
 * and a red button whose click handler is a PlayAllAction built from the same list and click
 * callback. Both values are fixed at construction and read again on each recomposition of invoke.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.theme.AppleMusicRed

/**
 * The list supplies both the displayed count and the button's action; an empty list shows a count
 * of 0.
 */
internal class TopListHeaderCard(
    private val songs: List<OnlineSong>,
    private val onSongClick: (OnlineSong) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1f gives the count column all the width the button leaves, pushing the
                // button to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "共 " + songs.size + " 首歌曲", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
                }
                // Each recomposition constructs a new PlayAllAction from the same songs and
                // callback.
                Button(
                    onClick = PlayAllAction(songs, onSongClick),
                    colors = ButtonDefaults.buttonColors(containerColor = AppleMusicRed),
                    content = { Text(text = "播放全部") }
                )
            }
        }
    }
}
