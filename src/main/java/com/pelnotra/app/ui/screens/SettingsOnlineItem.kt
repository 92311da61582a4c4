/*
 * Renders the online-features switch row, works out its subtitle and checked state from the login
 * and online flags, and sends toggles through SettingsOnlineToggleHandler.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 启用在线功能设置项。 */
internal class SettingsOnlineItem(
    private val isLoggedIn: Boolean,
    private val onlineEnabled: Boolean,
    private val onOnlineEnabledChange: (Boolean) -> Unit,
    private val pendingOnlineEnable: MutableState<Boolean>,
    private val showSupportDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val cloudIcon = Icons.Default.CloudQueue
        // Login is checked first, so a logged-out user sees the login hint even when onlineEnabled
        // is true.
        val subtitle = when {
            !isLoggedIn -> "请先登录以启用在线功能"
            onlineEnabled -> "可搜索和播放在线音乐"
            else -> "已禁用在线功能"
        }
        // While logged out the switch always shows off, whatever onlineEnabled holds.
        val checked = onlineEnabled && isLoggedIn
        // The handler is remembered per isLoggedIn and callback, so it is rebuilt when either one
        // changes. The two MutableState objects are not keys.
        val onCheckedChange = remember(isLoggedIn, onOnlineEnabledChange) {
            SettingsOnlineToggleHandler(isLoggedIn, onOnlineEnabledChange, pendingOnlineEnable, showSupportDialog)
        }
        SettingsItemWithSwitch(
            icon = cloudIcon,
            title = "启用在线功能",
            subtitle = subtitle,
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = isLoggedIn
        )
    }
}
