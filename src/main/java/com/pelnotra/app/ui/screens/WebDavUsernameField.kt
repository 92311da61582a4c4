/*
 * Renders the full-width, single-line username field bound to usernameState; unlike the name and
 * URL fields it has no placeholder.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal final class WebDavUsernameField(val usernameState: MutableState<String>,
		val label: @Composable () -> Unit,
		val leadingIcon: @Composable () -> Unit) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		OutlinedTextField(
				value = usernameState.value,
				onValueChange = { usernameState.value = it },
				modifier = Modifier.fillMaxWidth(),
				label = label,
				leadingIcon = leadingIcon,
				singleLine = true
		)
	}
}
