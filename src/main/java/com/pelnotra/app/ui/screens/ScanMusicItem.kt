/*
 * Renders the scan-music row. isScanning drives both the subtitle text and the trailing indicator,
 * and a tap calls onScanMusic directly with no dialog state involved.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable

class ScanMusicItem(
    private val isScanning: Boolean,
    private val onScanMusic: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // onClick gets onScanMusic unchanged whether or not isScanning is true. This row adds no
        // check of its own.
        SettingsItem(
            icon = Icons.Default.Refresh,
            title = "扫描音乐",
            subtitle = if (isScanning) "正在扫描..." else "扫描设备上的音乐文件",
            onClick = onScanMusic,
            trailing = { SettingsScreenScanningIndicator(isScanning = isScanning) }
        )
    }
}
