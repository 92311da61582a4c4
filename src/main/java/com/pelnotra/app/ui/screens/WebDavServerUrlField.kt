/*
 * Renders the server URL field bound to serverUrlState, with a URI keyboard and an inline check. A
 * non-blank value that does not start with "http" tints the field as an error and shows a red hint
 * under it. A blank value shows no error here; only the save button's blank check covers it.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal final class WebDavServerUrlField(val serverUrlState: MutableState<String>,
		val label: @Composable () -> Unit,
		val placeholder: @Composable () -> Unit,
		val leadingIcon: @Composable () -> Unit) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
						val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
						// A non-empty URL without an http(s) scheme is flagged as an error
						val isError = !serverUrlState.value.isBlank()
								&& !serverUrlState.value.startsWith("http")
						OutlinedTextField(
								value = serverUrlState.value,
								onValueChange = { serverUrlState.value = it },
								modifier = Modifier.fillMaxWidth(),
								label = label,
								placeholder = placeholder,
								leadingIcon = leadingIcon,
								isError = isError,
								keyboardOptions = keyboardOptions,
								singleLine = true
						)
						if (!serverUrlState.value.isBlank()) {
							if (!serverUrlState.value.startsWith("http")) {
								Text(
										text = "请输入完整的 URL（以 http:// 或 https:// 开头）",
										modifier = Modifier.padding(
												start = 16.dp,
												top = 4.dp
										),
										color = MaterialTheme.colorScheme.error,
										fontSize = 12.sp
								)
							}
						}
	}
}
