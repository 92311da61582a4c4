/*
 * Writes each new text value into the shared search query, unchanged.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchQueryUpdater(
    private val searchQuery: MutableState<String>,
) {
    operator fun invoke(it: String) {
        searchQuery.value = it
    }
}
