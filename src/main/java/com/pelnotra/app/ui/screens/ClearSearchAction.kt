/*
 * Resets the shared search query to an empty string when invoked.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSearchAction(
    private val searchQuery: MutableState<String>,
) {
    operator fun invoke() {
        searchQuery.value = ""
    }
}
