/*
 * Passes each query downstream only when it holds a non-whitespace character, and silently drops
 * blank ones.
 */
package com.pelnotra.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * 搜索查询非空过滤 Lambda
 */
class NonBlankFilterCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isNotBlank()) {
            downstream.emit(value)
        }
    }
}
