/*
 * Handles switch changes for online features, but only for logged-in users; when logged out, every
 * change is ignored. Turning the switch off applies at once through the callback, while turning it
 * on only marks the change as pending and shows the support dialog.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

/** 在线功能开关切换回调。 */
internal class SettingsOnlineToggleHandler(
    private val isLoggedIn: Boolean,
    private val onOnlineEnabledChange: (Boolean) -> Unit,
    private val pendingOnlineEnable: MutableState<Boolean>,
    private val showSupportDialog: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        if (isLoggedIn) {
            if (newValue) {
                // 先记下待开启状态，再显示支持对话框
                pendingOnlineEnable.value = true
                showSupportDialog.value = true
            } else {
                onOnlineEnabledChange(newValue)
            }
        }
    }
}
