package com.pelnotra.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The labels and icons of the WebDAV config fields, under the names the fields call them by.
 */
object ComposableSingletonsWebDavScreen {
    @Composable fun lambda34() = Text("密码")
    @Composable fun lambda35() = Icon(Icons.Filled.Lock, null)
    @Composable fun lambda36() = Text("音乐路径")
    @Composable fun lambda37() = Text("/music")
    @Composable fun lambda38() = Icon(Icons.Filled.Folder, null)
    @Composable fun lambda39() = Text("留空则使用根目录 /")
}
