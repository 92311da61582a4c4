package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.WebDavConfig

private class TestConnectionAction(
    private val onTestConnection: (WebDavConfig) -> Unit,
    private val config: WebDavConfig
    ) : Function0<Unit> {
        override operator fun invoke() {
            // Tests the config captured at construction; changed data needs a new instance.
            onTestConnection(config)
        }
    }
