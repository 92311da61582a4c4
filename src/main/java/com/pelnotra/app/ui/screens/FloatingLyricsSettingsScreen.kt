package com.pelnotra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.pelnotra.app.ui.theme.appleMusicRed
import com.pelnotra.app.ui.viewmodel.MusicViewModel

private val TEXT_COLORS = listOf(0xFFFFFFFF, 0xFFFC3C44, 0xFFFFD54F, 0xFF4FC3F7, 0xFF81C784)
private val BG_COLORS = listOf(0x80000000, 0xCC000000, 0x00000000, 0x80FFFFFF)

/**
 * 桌面歌词: the overlay on and off (it needs the overlay permission), lock, one or two lines,
 * font size, colours and the vertical position.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FloatingLyricsSettingsScreen(viewModel: MusicViewModel, navController: NavHostController) {
    val enabled by viewModel.floatingLyricsEnabled.collectAsState()
    val locked by viewModel.floatingLyricsLocked.collectAsState()
    val doubleLine by viewModel.floatingLyricsDoubleLine.collectAsState()
    val fontSize by viewModel.floatingLyricsFontSize.collectAsState()
    val textColor by viewModel.floatingLyricsTextColor.collectAsState()
    val bgColor by viewModel.floatingLyricsBgColor.collectAsState()
    val positionX by viewModel.floatingLyricsPositionX.collectAsState()
    val positionY by viewModel.floatingLyricsPositionY.collectAsState()
    val hasPermission = viewModel.hasOverlayPermission()

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("桌面歌词") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
            }
        )
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            SettingSwitchRow("显示桌面歌词", enabled, { on ->
                when {
                    !on -> viewModel.disableFloatingLyrics()
                    // Asked at the tap, as the permission may have been granted in the system settings meanwhile.
                    viewModel.hasOverlayPermission() -> viewModel.enableFloatingLyrics()
                    else -> viewModel.openOverlayPermissionSettings()
                }
            })
            if (!hasPermission) {
                Text("需要悬浮窗权限才能显示桌面歌词", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { viewModel.openOverlayPermissionSettings() }) { Text("授予权限") }
            }
            SettingSwitchRow("锁定位置（点击穿透）", locked, viewModel::setFloatingLyricsLocked)
            SettingSwitchRow("双行显示", doubleLine, viewModel::setFloatingLyricsDoubleLine)

            Text("字号 $fontSize")
            Slider(value = fontSize.toFloat(), onValueChange = { viewModel.setFloatingLyricsFontSize(it.toInt()) }, valueRange = 12f..32f)

            Text("文字颜色")
            ColorChoices(TEXT_COLORS, textColor, "文字颜色", viewModel::setFloatingLyricsTextColor)
            Text("背景颜色")
            ColorChoices(BG_COLORS, bgColor, "背景颜色", viewModel::setFloatingLyricsBgColor)

            Text("垂直位置 $positionY")
            Slider(value = positionY.toFloat(), onValueChange = { viewModel.setFloatingLyricsPosition(positionX, it.toInt()) }, valueRange = 0f..1500f)
            TextButton(onClick = { viewModel.setFloatingLyricsPosition(0, 100) }) { Text("重置位置") }
        }
    }
}

/** One round swatch a colour; the chosen one has a red ring. */
@Composable
private fun ColorChoices(colors: List<Long>, selected: Long, label: String, onSelect: (Long) -> Unit) {
    Row(modifier = Modifier.padding(vertical = 8.dp)) {
        colors.forEach { color ->
            Spacer(modifier = Modifier.width(8.dp))
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.size(36.dp).clip(CircleShape)
                    .background(Color(color))
                    .border(if (color == selected) 3.dp else 1.dp, if (color == selected) appleMusicRed else Color.Gray, CircleShape)
                    .clickable { onSelect(color) }
                    .semantics { contentDescription = "$label #%08X".format(color) }
            )
        }
    }
}
