/*
 * Shows a dialog for downloading a list of online songs with one setting: auto-best, 320k, or one
 * of the qualities passed in. Every option goes through withQuota, which runs the chosen callback
 * only while quota remains and then reports any shortfall. The dialog does not close itself after
 * a choice. While isLoading is true, the quality list is replaced by a spinner, but the two fixed
 * options stay usable.
 */
package com.pelnotra.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.ui.theme.appleMusicRed

/**
 * 批量下载: one quality for all [songs] (the qualities of the first song), the best quality each
 * song has, or 320k. With no quota left nothing is downloaded; with less quota than songs the
 * caller downloads the first ones, and onQuotaExceeded(remaining, requested) tells of both.
 */
@Composable
fun BatchDownloadDialog(
    songs: List<OnlineSong>,
    availableQualities: List<Pair<String, String>>,
    isLoading: Boolean,
    remainingQuota: Int,
    onDownloadQuality: (String) -> Unit,
    onAutoBest: () -> Unit,
    onDownload320: () -> Unit,
    onQuotaExceeded: (Int, Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Both checks run, in this order. With 3 left and 5 songs, the action runs and then
    // onQuotaExceeded(3, 5) is called. With 0 left, only onQuotaExceeded(0, 5) is called. With 5
    // or more left, only the action runs.
    val withQuota: (() -> Unit) -> Unit = { action ->
        if (remainingQuota > 0) action()
        if (remainingQuota < songs.size) onQuotaExceeded(remainingQuota, songs.size)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("批量下载 ${songs.size} 首") },
        text = {
            Column {
                Text("剩余配额 $remainingQuota", color = MaterialTheme.colorScheme.onSurfaceVariant)
                BatchOption("自动最佳音质") { withQuota(onAutoBest) }
                BatchOption("320k") { withQuota(onDownload320) }
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp))
                } else {
                    availableQualities.forEach { (quality, label) ->
                        BatchOption(label) { withQuota { onDownloadQuality(quality) } }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

@Composable
private fun BatchOption(label: String, onClick: () -> Unit) {
    // The accent color is chosen by comparing the label text. Any option labelled "自动最佳音质" is red,
    // and changing that string in only one of the two places drops the highlight.
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        color = if (label == "自动最佳音质") appleMusicRed else MaterialTheme.colorScheme.onSurface
    )
}
