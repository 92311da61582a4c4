/*
 * Flips the shared showPassword flag, which makes the password field and icon recompose.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

class TogglePasswordVisibility(private val showPassword: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {

        showPassword.value = !showPassword.value

    }

}
