package com.pelnotra.app.player

/**
 * Format of the audio track that is playing, as MusicPlayerController reads it from the selected
 * track. Fields the stream does not report hold Format.NO_VALUE (-1) or null.
 */
data class AudioInfo(
    val bitrate: Int,
    val sampleRate: Int,
    val channels: Int,
    val codec: String?,
    val codecName: String?
)
