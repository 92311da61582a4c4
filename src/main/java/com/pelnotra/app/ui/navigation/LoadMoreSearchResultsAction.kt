/*
 * Wraps the view model's next-page search request as a no-argument callback.
 */
package com.pelnotra.app.ui.navigation

import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class LoadMoreSearchResultsAction(private val viewModel: MusicViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreSearchResults()
    }
}
