/*
 * Shows one announcement in a dialog whose body scrolls, so long content stays inside the dialog.
 * Tapping outside and the close button both call onDismiss, and only the confirm button calls
 * onConfirm. Neither button closes the dialog itself, so the caller must stop showing it.
 */
package com.pelnotra.app.ui.components

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelnotra.app.data.api.Announcement

/**
 * 公告弹窗: onConfirm means "seen, don't show again"; onDismiss only closes it.
 */
@Composable
fun AnnouncementDialog(
    announcement: Announcement,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(announcement.title) },
        text = { Text(announcement.content, modifier = Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("我知道了") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
