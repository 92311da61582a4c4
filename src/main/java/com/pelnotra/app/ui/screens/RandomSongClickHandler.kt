/*
 * Turns a two-argument song-click callback into a one-argument function that always passes the
 * fixed randomSongs list with the clicked song.
 */
package com.pelnotra.app.ui.screens

import com.pelnotra.app.data.entity.NavidromeSong

internal class RandomSongClickHandler(
    private val onSongClick: (NavidromeSong, List<NavidromeSong>) -> Unit,
    private val randomSongs: List<NavidromeSong>,
) : (NavidromeSong) -> Unit {

    override fun invoke(song: NavidromeSong) = onSongClick(song, randomSongs)
}
