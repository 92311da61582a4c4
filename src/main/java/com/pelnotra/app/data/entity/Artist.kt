package com.pelnotra.app.data.entity

/**
 * 艺术家 (aggregated from the library's songs)
 */
data class Artist(
    val id: Long,
    val name: String,
    val songCount: Int,
    val albumCount: Int
)
