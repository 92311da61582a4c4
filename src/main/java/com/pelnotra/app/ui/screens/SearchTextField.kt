/*
 * Renders a single-line outlined search field bound to one shared query state. Each edit goes
 * through SearchQueryUpdater into the state, and the state's value is read back as the field's
 * text. The trailing slot hosts SearchClearButton over the same state, so typing and clearing both
 * write one MutableState that the field and the button observe.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotra.app.ui.theme.appleMusicRed

internal class SearchTextField(
    private val searchQuery: MutableState<String>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { SearchQueryUpdater(searchQuery)(it) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("搜索本播放列表...") },
            leadingIcon = { Icon(imageVector = Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = { SearchClearButton(searchQuery)() },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = appleMusicRed,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
            ),
        )
    }
}
