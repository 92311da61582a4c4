package com.pelnotra.app.ui

/**
 * Time limits of repeated taps, in milliseconds.
 */
object CooldownConfig {
    /** A second Library tap within this time opens the player. */
    const val DOUBLE_TAP_THRESHOLD_MS = 300L
}
