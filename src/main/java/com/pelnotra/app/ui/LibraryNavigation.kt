package com.pelnotra.app.ui

import androidx.navigation.NavOptionsBuilder

import com.pelnotra.app.ui.navigation.Screen

/**
 * Helper to pop back to Library with inclusive=true.
 */
internal val LibraryNavigation = { builder: NavOptionsBuilder ->
    builder.popUpTo(Screen.Library.route) { inclusive = true }
    Unit
}
