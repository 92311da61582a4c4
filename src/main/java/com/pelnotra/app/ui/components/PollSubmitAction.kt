/*
 * Passes the currently selected option indices to the vote callback as a list.
 */
package com.pelnotra.app.ui.components

import androidx.compose.runtime.MutableState

internal fun PollSubmitAction(
    onVote: (List<Int>) -> Unit,
    selectedOptions: MutableState<Set<Int>>
) {
    onVote(selectedOptions.value.toList())
}
