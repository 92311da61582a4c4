/*
 * Draws a close button that empties the shared search query when tapped.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchClearButton(
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Only offered while there is a query to clear
        if (searchQuery.value.isNotEmpty()) {
            // Each click wraps the same state in a new ClearSearchAction. Writing the empty string
            // makes the check above fail on the next recomposition, which hides this button.
            IconButton(onClick = { ClearSearchAction(searchQuery)() }) {
                Icon(imageVector = Icons.Rounded.Close, contentDescription = "清除")
            }
        }
    }
}
