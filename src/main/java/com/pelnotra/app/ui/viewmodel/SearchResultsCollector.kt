/*
 * Publishes each emitted search result list by replacing the view model's search results state as
 * a whole.
 */
package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.Song
import kotlinx.coroutines.flow.FlowCollector

/**
 * 搜索结果更新 Lambda
 */
class SearchResultsCollector(private val viewModel: MusicViewModel) : FlowCollector<List<Song>> {
    override suspend fun emit(value: List<Song>) {
        viewModel._searchResults.value = value
    }
}
