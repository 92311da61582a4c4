/*
 * Shows a poll in a dialog and collects which options the user picks. The picked option indexes
 * live in selectedOptions. That state is passed to PollOptionsContent for the option rows and to
 * PollSubmitAction when submitting. The submit button reads the same state to decide whether it is
 * enabled. pollOptionContent draws one row's icon and text from a single selected flag.
 */
package com.pelnotra.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotra.app.data.api.Poll
import com.pelnotra.app.ui.theme.AppleMusicRed

/**
 * 投票弹窗: the options as PollOptionsContent draws them (one or several by isMultipleChoice);
 * submit hands the chosen option indexes to onSubmit through PollSubmitAction.
 */
@Composable
fun PollDialog(
    poll: Poll,
    onSubmit: (List<Int>) -> Unit,
    onDismiss: () -> Unit,
    isSubmitting: Boolean
) {
    // The state is keyed on poll.id, so the selection survives recomposition and starts empty
    // again when a different poll is shown.
    val selectedOptions = remember(poll.id) { mutableStateOf(emptySet<Int>()) }
    // Submit needs at least one picked option and no submission in progress. The 稍后 button is also
    // disabled while submitting.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(poll.title) },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A blank description is skipped, so no empty item appears at the top of the list.
                if (poll.description.isNotBlank()) {
                    item { Text(poll.description) }
                }
                if (poll.isMultipleChoice) {
                    item { Text("可多选", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // This runs in the LazyColumn's builder scope, so whatever it adds comes after the
                // description and the multiple-choice hint. It also scrolls inside the 400dp
                // height cap.
                PollOptionsContent(poll, isSubmitting, selectedOptions)
            }
        },
        confirmButton = {
            Button(
                onClick = { PollSubmitAction(onSubmit, selectedOptions) },
                enabled = selectedOptions.value.isNotEmpty() && !isSubmitting,
                colors = ButtonDefaults.buttonColors(containerColor = AppleMusicRed)
            ) {
                PollSubmitButtonContent(isSubmitting)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("稍后") } }
    )
}

/** One option row inside PollOptionsContent's surface. */
@Composable
internal fun pollOptionContent(isSelected: Boolean, option: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection changes both the icon shape and its tint. The icon has no content description,
        // so the selected state is shown only visually.
        Icon(
            if (isSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            contentDescription = null,
            tint = if (isSelected) AppleMusicRed else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(option)
    }
}
