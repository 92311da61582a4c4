/*
 * Holds nine composable item bodies that each draw a settings section header with a fixed title
 * through SettingsSectionHeader, plus one that adds a 16 dp spacer.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The section headers and the closing spacer of the settings list (SettingsLazyListContent).
 */
object SettingsSectionHeaders {
    /**
     * Each header is a value of the same type that LazyListScope.item takes for its content, so it
     * can be passed straight in, and the title text exists only here.
     */
    val accountHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("账户") }
    val libraryHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("音乐库") }
    val appearanceHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("外观与导航") }
    val onlineHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("在线功能") }
    val backupHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("歌单备份") }
    val lyricsHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("歌词") }
    val messagesHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("公告与消息") }
    val communityHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("社区") }
    val aboutHeader: @Composable LazyItemScope.() -> Unit = { SettingsSectionHeader("关于") }
    /**
     * Draws nothing and only adds 16 dp of height after the last section.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}
