/*
 * Four browse tabs; declaration order sets each constant's ordinal.
 */
package com.pelnotra.app.ui.screens

enum class NavidromeBrowseTab {
    RANDOM,
    ARTISTS,
    ALBUMS,
    PLAYLISTS,
}
