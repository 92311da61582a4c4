package com.pelnotra.app.data.entity

/**
 * 一行歌词
 */
data class LyricLine(
    val timeMs: Long,
    val text: String
)
