package com.pelnotra.app.ui

/**
 * Time limits of repeated taps, in milliseconds.
 */
object CooldownConfig {
    /** A second Library tap within this time opens the player (LibraryClickHandler's 300 ms). */
    const val LONG_DOUBLE_TAP_THRESHOLD = 300L
}
