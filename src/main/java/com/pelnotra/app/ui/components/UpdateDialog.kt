/*
 * Offers a newer version in a dialog that shows the new and current version names and, when
 * present, the changelog. The download button tries to open the download URL in another app, then
 * closes the dialog whether or not that worked. The ignore button calls only onIgnoreVersion, so
 * closing the dialog after it is up to the caller.
 */
package com.pelnotra.app.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import com.pelnotra.app.data.update.VersionInfo

/**
 * 发现新版本: download opens the release's URL; "忽略此版本" stops this version from being offered
 * again; "稍后" only closes.
 */
@Composable
fun UpdateDialog(
    versionInfo: VersionInfo,
    currentVersion: String,
    onDismiss: () -> Unit,
    onIgnoreVersion: () -> Unit
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发现新版本 ${versionInfo.versionName}") },
        text = {
            Column {
                Text("当前版本 $currentVersion")
                if (versionInfo.changelog.isNotBlank()) Text(versionInfo.changelog)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (versionInfo.downloadUrl.isNotBlank()) {
                    // A blank URL skips the launch. If no app can handle the link, a short toast
                    // appears instead of a crash. FLAG_ACTIVITY_NEW_TASK lets the launch work even
                    // when this context is not an activity.
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
                    }
                }
                onDismiss()
            }) { Text("下载更新") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onIgnoreVersion) { Text("忽略此版本") }
                TextButton(onClick = onDismiss) { Text("稍后") }
            }
        }
    )
}
