package com.pelnotra.app.ui.navigation

import com.pelnotra.app.ui.viewmodel.MusicViewModel

internal class `NavGraphKt$NavGraph$5$3$9`(private val viewModel: MusicViewModel) : Function0<Unit> {
    /**
     * No page or query is passed. loadMoreSearchResults works out what to fetch next.
     */
    override fun invoke() {
        viewModel.loadMoreSearchResults()
    }
}
