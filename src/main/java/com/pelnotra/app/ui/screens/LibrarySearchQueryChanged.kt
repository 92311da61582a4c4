/*
 * Writes each new search text straight into the shared query state, replacing the old value.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

internal class LibrarySearchQueryChanged(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
