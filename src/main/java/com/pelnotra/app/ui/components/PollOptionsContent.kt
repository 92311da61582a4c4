/*
 * Adds one selectable card per poll option to a lazy list, and keeps the chosen option indices in
 * a MutableState set that the caller owns and a submit step later reads. In multiple-choice polls
 * a click toggles its index in or out of the set, while in single-choice polls it replaces the
 * set. Clicks are disabled while a submission is in progress.
 */
package com.pelnotra.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.pelnotra.app.data.api.Poll
import com.pelnotra.app.ui.theme.AppleMusicRed

internal fun LazyListScope.PollOptionsContent(
    poll: Poll,
    isSubmitting: Boolean,
    selectedOptions: MutableState<Set<Int>>
) {
    // Selection is keyed by position in poll.options, so the stored indices stay meaningful only
    // while the options list keeps its order.
    itemsIndexed(poll.options) { index, option ->
        val isSelected = selectedOptions.value.contains(index)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    enabled = !isSubmitting,
                    onClick = {
                        if (poll.isMultipleChoice) {
                            // Builds a new set instead of changing the current one, so the state
                            // gets a different value and readers recompose; for example, {0, 2}
                            // clicked at 2 becomes {0}.
                            selectedOptions.value = selectedOptions.value.toMutableSet().apply {
                                if (contains(index)) {
                                    remove(index)
                                } else {
                                    add(index)
                                }
                            }
                        } else {
                            // Clicking an option that is already selected leaves it selected, so
                            // single choice never empties the selection.
                            selectedOptions.value = setOf(index)
                        }
                    }
                )
                .then(
                    if (isSelected) {
                        Modifier.border(2.dp, AppleMusicRed, RoundedCornerShape(12.dp))
                    } else {
                        Modifier.border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    }
                ),
            color = if (isSelected) {
                AppleMusicRed.copy(alpha = 0.1f)
            } else {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            }
        ) {
            pollOptionContent(isSelected, option)
        }
    }
}
