/*
 * Shows a clear button only while the shared search query holds text. Tapping it empties the
 * query, which hides the button on the next recomposition.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LibrarySearchClearButton(
    private val searchQuery: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (searchQuery.value.isNotEmpty()) {
            // remember keeps one click lambda across recompositions, and it writes through the
            // state object rather than a captured value.
            IconButton(onClick = remember { { searchQuery.value = "" } }) {
                Icon(Icons.Default.Clear, "Clear")
            }
        }
    }
}
