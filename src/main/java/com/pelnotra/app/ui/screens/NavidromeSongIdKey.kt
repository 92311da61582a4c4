/*
 * Provides a function object that keys each song by its id.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.NavidromeSong

internal object NavidromeSongIdKey : (NavidromeSong) -> Any {

    override fun invoke(song: NavidromeSong) = song.id
}
