/*
 * Acts as the transform for a flatMapLatest over queries. It re-emits every result list from the
 * repository search for each query into the given collector.
 */
package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.Song
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * 搜索 flatMapLatest 操作的 Lambda
 */
class RepositorySearchTransform(private val viewModel: MusicViewModel) : suspend (FlowCollector<List<Song>>, String) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<Song>>, query: String) {
        collector.emitAll(viewModel.repository.search(query))
    }
}
