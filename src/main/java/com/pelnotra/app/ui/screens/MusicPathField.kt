/*
 * Draws the single-line text field for the WebDAV music folder path. It reads its value from the
 * shared music path state and writes each edit back through a MusicPathChangeHandler. Labels,
 * placeholder, icon and hint come from WebDavFieldLabels.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class MusicPathField(private val musicPath: MutableState<String>) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {

        OutlinedTextField(
            value = musicPath.value,
            onValueChange = remember { MusicPathChangeHandler(musicPath) },
            modifier = Modifier.fillMaxWidth(),
            label = { WebDavFieldLabels.MusicPathLabel() },
            placeholder = { WebDavFieldLabels.MusicPathPlaceholder() },
            singleLine = true,
            leadingIcon = { WebDavFieldLabels.MusicPathIcon() },
            supportingText = { WebDavFieldLabels.MusicPathHint() }
        )

    }

}
