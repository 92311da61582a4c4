/*
 * Fills the submit button's row with a small progress spinner while a vote is being submitted, and
 * with a fixed submit label otherwise.
 */
package com.pelnotra.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PollSubmitButtonContent(
    isSubmitting: Boolean
) {
    if (isSubmitting) {
        // Sized to 20dp and tinted onPrimary so it sits inside the button where the label would
        // be.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("提交投票")
    }
}
