package com.pelnotra.app.data.entity

import android.net.Uri

/**
 * 专辑 (aggregated from the library's songs)
 */
data class Album(
    val id: Long,
    val name: String,
    val artist: String,
    val songCount: Int,
    val albumArtUri: Uri? = null
)
