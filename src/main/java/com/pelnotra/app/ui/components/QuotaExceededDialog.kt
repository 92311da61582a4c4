/*
 * Explains a download request larger than the remaining quota. For example, 5 requested with 3
 * left says only the first 3 will download. A quota of zero or below switches to the used-up
 * message. The dialog has only a confirm button; tapping outside calls onDismiss.
 */
package com.pelnotra.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 下载配额不足: tells how many downloads were asked for and how many the quota still allows.
 */
@Composable
fun QuotaExceededDialog(
    remainingQuota: Int,
    requestedCount: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("下载配额不足") },
        text = {
            Text(
                if (remainingQuota > 0) {
                    "请求下载 $requestedCount 首，今日剩余配额 $remainingQuota 首，只下载前 $remainingQuota 首。"
                } else {
                    "请求下载 $requestedCount 首，今日下载配额已用完。"
                }
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("知道了") } }
    )
}
