/*
 * Writes each new password text into passwordState, for use as a text field callback.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

internal final class WebDavPasswordChangeHandler(val passwordState: MutableState<String>) : (String) -> Unit {
	override fun invoke(value: String) {
		passwordState.value = value
	}
}
