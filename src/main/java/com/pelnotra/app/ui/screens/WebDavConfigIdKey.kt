/*
 * Singleton selector returning a config's id, matching the key function type WebDavItemKeyAt
 * takes.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.WebDavConfig

internal object WebDavConfigIdKey: Function1<WebDavConfig, Any?> {
    override operator fun invoke(config: WebDavConfig): Any? {
        return config.id
    }
}
