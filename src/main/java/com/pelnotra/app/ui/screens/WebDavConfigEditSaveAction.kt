/*
 * Builds the save button for a WebDAV config editor: on click it reads the text states, trims them
 * and hands a new WebDavConfig to onSave. With a null config the values are defaults for a new
 * entry (id 0, enabled, never connected, created now). With a config given, its id, enabled flag,
 * last-connected time and creation time are carried over unchanged.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelnotra.app.data.entity.WebDavConfig

internal final class WebDavConfigEditSaveAction(val config: WebDavConfig?,
		val onSave: (WebDavConfig) -> Unit,
		val nameState: MutableState<String>,
		val serverUrlState: MutableState<String>,
		val usernameState: MutableState<String>,
		val passwordState: MutableState<String>,
		val musicPathState: MutableState<String>,
		val content: @Composable RowScope.() -> Unit) {
	@Composable
	operator fun invoke(scope: RowScope) {
		TextButton(
				onClick = {
					val id = config?.let {
						it.id
					} ?: 0L
					val name = nameState.value.trim()
					val serverUrl = serverUrlState
					val trimmedServerUrl = serverUrl.value.trim()
					val username = usernameState
					val trimmedUsername = username.value.trim()
					val password = passwordState.value
					// An empty music path falls back to the server root
					val path = musicPathState.value.trim().let {
									if (it.isEmpty()) "/" else it
								}
					val enabled = config?.let {
						it.isEnabled
					} ?: true
					val lastConnected = config?.let {
						it.lastConnected
					} ?: 0L
					val createdAt = config?.let {
						it.createdAt
					} ?: System.currentTimeMillis()
					onSave.invoke(
							WebDavConfig(
									id,
									name,
									trimmedServerUrl,
									trimmedUsername,
									password,
									path,
									enabled,
									lastConnected,
									createdAt
							)
					)
				},
				enabled = !serverUrlState.value.isBlank() && !usernameState.value.isBlank(),
				content = content
		)
	}
}
