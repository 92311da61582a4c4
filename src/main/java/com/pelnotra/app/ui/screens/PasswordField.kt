/*
 * Draws the single-line WebDAV password field. The field shows the text held in the password state
 * and hands edits to a remembered WebDavPasswordChangeHandler built from that state. The trailing
 * visibility button flips showPassword. Because that state is read here, flipping it recomposes
 * the field and switches between masked and plain text. The caller owns both states.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

class PasswordField(private val password: MutableState<String>, private val showPassword: MutableState<Boolean>) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {

        OutlinedTextField(
            value = password.value,
            onValueChange = remember { WebDavPasswordChangeHandler(password) },
            modifier = Modifier.fillMaxWidth(),
            label = { WebDavFieldLabels.PasswordLabel() },
            singleLine = true,
            trailingIcon = { PasswordVisibilityButton(showPassword).invoke() },
            visualTransformation = if (showPassword.value) VisualTransformation.None
            else PasswordVisualTransformation(),
            leadingIcon = { WebDavFieldLabels.PasswordIcon() }
        )

    }

}
