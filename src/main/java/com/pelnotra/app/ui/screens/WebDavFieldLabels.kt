package com.pelnotra.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The labels and icons of the password and music path fields of the config forms.
 */
object WebDavFieldLabels {
    @Composable fun PasswordLabel() = Text("密码")
    @Composable fun PasswordIcon() = Icon(Icons.Filled.Lock, null)
    @Composable fun MusicPathLabel() = Text("音乐路径")
    @Composable fun MusicPathPlaceholder() = Text("/music")
    @Composable fun MusicPathIcon() = Icon(Icons.Filled.Folder, null)
    @Composable fun MusicPathHint() = Text("留空则使用根目录 /")
}
