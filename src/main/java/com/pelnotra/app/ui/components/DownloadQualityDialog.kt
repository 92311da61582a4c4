/*
 * Shows the download choices for one online song. The body shows exactly one state, by priority:
 * already downloaded, still checking qualities, no qualities, or the qualities as tappable rows. A
 * row's click either reports the quota problem or hands its quality id to onSelect, and then
 * closes the dialog.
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
 * 下载音质选择 for one song: [availableQualities] are (quality id, label) pairs. Picking one
 * downloads at that quality and closes; with no quota left it reports onQuotaExceeded instead.
 */
@Composable
fun DownloadQualityDialog(
    song: OnlineSong,
    availableQualities: List<Pair<String, String>>,
    isCheckingQualities: Boolean,
    isDownloaded: Boolean,
    remainingQuota: Int,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    onQuotaExceeded: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("下载 ${song.name}") },
        text = {
            Column {
                Text("${song.artist} · 剩余配额 $remainingQuota", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The order matters here. A downloaded song shows 已下载 even while a check runs or
                // the list is empty. The spinner hides an empty list until checking ends.
                when {
                    isDownloaded -> Text("已下载", modifier = Modifier.padding(vertical = 12.dp), color = appleMusicRed)
                    isCheckingQualities -> CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp))
                    availableQualities.isEmpty() -> Text("没有可下载的音质", modifier = Modifier.padding(vertical = 12.dp))
                    else -> availableQualities.forEach { (quality, label) ->
                        Text(
                            label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A quota of zero or below counts as none left. Either branch
                                    // is followed by onDismiss, so with quota 0 the caller gets
                                    // onQuotaExceeded and then onDismiss.
                                    if (remainingQuota <= 0) onQuotaExceeded() else onSelect(quality)
                                    onDismiss()
                                }
                                .padding(vertical = 12.dp)
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
