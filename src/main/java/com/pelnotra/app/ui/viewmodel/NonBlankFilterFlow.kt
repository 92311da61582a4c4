/*
 * Wraps an upstream query flow so that every collection routes its values through
 * NonBlankFilterCollector, which drops blank strings.
 */
package com.pelnotra.app.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 搜索查询非空过滤 Flow
 */
class NonBlankFilterFlow(private val upstream: Flow<String>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(NonBlankFilterCollector(collector))
    }
}
