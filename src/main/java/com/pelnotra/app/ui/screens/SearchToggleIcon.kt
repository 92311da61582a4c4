/*
 * Picks the search toggle's icon from a shared visibility flag. While search is shown it draws a
 * red close icon, and otherwise a search icon in the surface-variant colour. It only reads the
 * flag and never writes it.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotra.app.ui.theme.appleMusicRed

internal class SearchToggleIcon(
    private val showSearch: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading showSearch.value here makes this icon recompose whenever the flag flips.
        Icon(
            imageVector = if (showSearch.value) Icons.Rounded.Close else Icons.Rounded.Search,
            contentDescription = "搜索",
            modifier = Modifier.size(18.dp),
            tint = if (showSearch.value) appleMusicRed else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
