package com.pelnotra.app.data.preferences

/**
 * Playback speed and pitch, 1.0 each meaning unchanged.
 */
data class PitchParams(
    val speed: Float = 1f,
    val pitch: Float = 1f
)
