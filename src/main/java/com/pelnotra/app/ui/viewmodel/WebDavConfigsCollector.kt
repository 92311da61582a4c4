/*
 * Copies each emitted list of WebDAV configurations into the view model's state, replacing the
 * previous list.
 */
package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.WebDavConfig
import kotlinx.coroutines.flow.FlowCollector

class WebDavConfigsCollector(private val viewModel: MusicViewModel) : FlowCollector<List<WebDavConfig>> {
    override suspend fun emit(value: List<WebDavConfig>) {
        viewModel._webDavConfigs.value = value
    }
}
