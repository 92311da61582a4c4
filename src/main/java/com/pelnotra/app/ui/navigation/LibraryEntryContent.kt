/*
 * Holds the state and callbacks a navigation destination needs to draw the library screen, then
 * renders that screen when invoked with the destination's animation scope and back stack entry.
 * Most inputs are captured once at construction and passed straight to LibraryScreen, so their
 * changes show only through a new instance; the local playlists are the one input observed live
 * from the view model. Creating a playlist and adding songs to one go directly to the view model,
 * and opening a playlist navigates to the playlist route through the held controller.
 */
package com.pelnotra.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.ui.screens.LibraryScreen
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * Entry content for Library destination.
 */
class LibraryEntryContent(
    private val viewModel: MusicViewModel,
    private val songs: List<Song>,
    private val albums: List<Album>,
    private val artists: List<Artist>,
    private val currentSong: Song?,
    private val isScanning: Boolean,
    private val onSongClick: (Song) -> Unit,
    private val onAlbumClick: (Album) -> Unit,
    private val onArtistClick: (Artist) -> Unit,
    private val onScanMusic: () -> Unit,
    private val onOpenDrawer: (() -> Unit)?,
    private val bottomPadding: Dp,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Collects the playlists flow as Compose state starting from an empty list, so the screen
        // first draws with no playlists and recomposes each time the flow emits.
        val localPlaylists by viewModel.localPlaylists.collectAsState(initial = emptyList())
        LibraryScreen(
            songs = songs,
            albums = albums,
            artists = artists,
            currentSong = currentSong,
            isScanning = isScanning,
            playlists = localPlaylists,
            onSongClick = onSongClick,
            onAlbumClick = onAlbumClick,
            onArtistClick = onArtistClick,
            onScanMusic = onScanMusic,
            onCreatePlaylist = { name, description -> viewModel.createPlaylist(name, description) },
            onAddSongsToPlaylist = { playlistId, songList -> viewModel.addSongsToPlaylist(playlistId, songList) },
            onNavigateToPlaylist = { navController.navigate(Screen.Playlist.route) },
            onOpenDrawer = onOpenDrawer,
            modifier = Modifier.padding(bottom = bottomPadding)
        )
    }
}
