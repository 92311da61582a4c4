/*
 * Writes each edited text straight into the shared music path state, so every composable reading
 * that state recomposes with the new value.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.runtime.MutableState

class MusicPathChangeHandler(private val musicPath: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {

        musicPath.value = it

    }

}
