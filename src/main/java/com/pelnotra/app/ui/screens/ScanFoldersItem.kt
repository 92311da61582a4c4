/*
 * Renders the scan-folders settings row and sums up the chosen folder set in its subtitle. On tap,
 * a remembered ShowFolderDialogAction sets the caller's showFolderDialog flag to true.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ScanFoldersItem(
    private val scanFolders: Set<String>,
    private val showFolderDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // An empty set shows the scan-all text. Otherwise the subtitle shows the set's size, so
        // three paths read "3 个自定义文件夹".
        SettingsItem(
            icon = Icons.Default.Folder,
            title = "扫描文件夹",
            subtitle = if (scanFolders.isEmpty()) "扫描全部音乐" else "${scanFolders.size} 个自定义文件夹",
            onClick = remember { ShowFolderDialogAction(showFolderDialog) }
        )
    }
}
