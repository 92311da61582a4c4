/*
 * Draws the eye icon for the password field. The icon and its accessibility text are picked from
 * the shared showPassword flag, so they change on the recomposition after each toggle.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordVisibilityIcon(private val showPassword: MutableState<Boolean>) : @Composable () -> Unit {

    @Composable
    override fun invoke() {

        // The icon shows the action a tap will take. When the password is visible it shows
        // VisibilityOff, and when it is hidden it shows Visibility. The content description
        // switches in step with the icon.
        Icon(

            imageVector = if (showPassword.value) Icons.Default.VisibilityOff
            else Icons.Default.Visibility,
            contentDescription = if (showPassword.value) "隐藏密码"
            else "显示密码"
        )

    }

}
