package com.pelnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.ui.navigation.Screen

/**
 * Handles double-tap detection for the Library navigation item.
 * Single tap navigates to Library; double tap navigates to Now Playing if a song is current.
 */
internal class LibraryClickHandler(
    private val navController: NavHostController,
    private val lastLibraryClickTime: MutableState<Long>,
    private val currentSong: State<Song?>,
    private val currentOnlineSong: State<OnlineSong?>,
    private val currentWebDavSong: State<WebDavSong?>,
) : () -> Unit {
    override fun invoke() {
        val currentTime = System.currentTimeMillis()
        val lastClickTime = lastLibraryClickTime.value
        
        // Taps under 300 ms apart count as a double tap; for example, taps at 1000 and 1250 ms
        // differ by 250.
        if (currentTime - lastClickTime < CooldownConfig.DOUBLE_TAP_THRESHOLD_MS) {
            // Double click detected
            if (currentSong.value != null || 
                currentOnlineSong.value != null ||
                currentWebDavSong.value != null) {
                // If no local, online or WebDAV song is current, a double tap does nothing.
                navController.navigate(Screen.NowPlaying.route)
            }
        } else {
            // Single click - navigate to Library
            navController.navigate(Screen.Library.route) {
                // Inclusive removes the existing Library entry, so a fresh one replaces it.
                popUpTo(Screen.Library.route) { inclusive = true }
            }
        }
        
        // Updated on every tap, so a third quick tap also counts as a double.
        lastLibraryClickTime.value = currentTime
    }
}
