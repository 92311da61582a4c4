/*
 * Renders the full-width, single-line field for the config name, reading from and writing straight
 * to nameState so the latest text is there at save time.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal final class WebDavNameField(val nameState: MutableState<String>,
		val label: @Composable () -> Unit,
		val placeholder: @Composable () -> Unit,
		val leadingIcon: @Composable () -> Unit) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		OutlinedTextField(
				value = nameState.value,
				onValueChange = { nameState.value = it },
				modifier = Modifier.fillMaxWidth(),
				label = label,
				placeholder = placeholder,
				leadingIcon = leadingIcon,
				singleLine = true
		)
	}
}
