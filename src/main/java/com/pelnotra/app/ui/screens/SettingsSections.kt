package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The section headers and the closing spacer of the settings list, under the names the list
 * (SettingsLazyListContent) calls them by.
 */
object `ComposableSingletons$SettingsScreenKt` {
    val `lambda-3`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("账户") }
    val `lambda-4`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("音乐库") }
    val `lambda-5`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("外观与导航") }
    val `lambda-6`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("在线功能") }
    val `lambda-7`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("歌单备份") }
    val `lambda-9`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("歌词") }
    val `lambda-10`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("公告与消息") }
    val `lambda-11`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("社区") }
    val `lambda-12`: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("关于") }
    val `lambda-14`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}
