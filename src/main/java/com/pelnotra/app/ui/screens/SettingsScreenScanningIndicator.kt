/*
 * Shows a small 24dp spinner with a 2dp stroke only while `isScanning` is true. Otherwise it emits
 * nothing, so it takes up no space.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 扫描中加载指示
 */
@Composable
internal fun SettingsScreenScanningIndicator(
    isScanning: Boolean
) {
    if (isScanning) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        )
    }
}
