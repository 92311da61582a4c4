/*
 * Builds the app's Material 3 theme by choosing dark or light from the mode, taking primary,
 * secondary, background and surface from colour resources, and wrapping the content in
 * MaterialTheme.
 */
package com.pelnotra.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.pelnotra.app.R

/** The accent colour under the name most of the UI uses */
val appleMusicRed = AppleMusicRed

/**
 * The app's theme on Theme.MusicPlayer's colours, light or dark by the chosen mode.
 */
@Composable
fun MusicPlayerTheme(themeMode: ThemeMode = ThemeMode.SYSTEM, content: @Composable () -> Unit) {
    // SYSTEM defers to the device's dark setting; LIGHT and DARK ignore it.
    val dark = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val red = colorResource(R.color.apple_music_red)
    val pink = colorResource(R.color.apple_music_pink)
    // Primary and secondary are the same resources in both schemes; only background and surface
    // differ, and the other roles keep each scheme's defaults.
    val colors = if (dark) {
        darkColorScheme(primary = red, secondary = pink, background = colorResource(R.color.background_dark), surface = colorResource(R.color.surface_dark))
    } else {
        lightColorScheme(primary = red, secondary = pink, background = colorResource(R.color.background_light), surface = colorResource(R.color.surface_light))
    }
    MaterialTheme(colorScheme = colors, content = content)
}
