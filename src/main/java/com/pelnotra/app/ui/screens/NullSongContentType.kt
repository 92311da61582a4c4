package com.pelnotra.app.ui.screens

// Default content type: every item shares the same (null) type
private object NullSongContentType {
    /**
     * The argument is ignored, so every input, including null, yields null.
     */
    operator fun invoke(it: Any?): Nothing? =
        null
}
