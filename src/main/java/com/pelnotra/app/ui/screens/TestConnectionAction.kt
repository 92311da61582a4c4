/*
 * Builds a WebDavConfig from the current form states and passes it to the test callback. Text
 * fields are normalised before the config is built, so the test uses the same values a save would
 * use if it cleaned them the same way. A private variant passes an existing config along
 * unchanged.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnotra.app.data.entity.WebDavConfig

class TestConnectionAction(private val config: WebDavConfig?, private val onTest: (WebDavConfig) -> Unit, private val name: MutableState<String>, private val serverUrl: MutableState<String>, private val username: MutableState<String>, private val password: MutableState<String>, private val musicPath: MutableState<String>) : () -> Unit {

    override fun invoke() {

        onTest(

            WebDavConfig(

                id = config?.id ?: 0,

                name = name.value.trim(),

                serverUrl = serverUrl.value.trim(),

                username = username.value.trim(),

                password = password.value,

                musicPath = musicPath.value.trim().ifEmpty { "/" }

            )

        )

    }

}

/**
 * Forwards a ready-made config to the callback with no trimming or defaults applied.
 */
private class ConfigTestConnectionAction(
    private val onTestConnection: (WebDavConfig) -> Unit,
    private val config: WebDavConfig
    ) : Function0<Unit> {
        override operator fun invoke() {
            onTestConnection(config)
        }
    }
