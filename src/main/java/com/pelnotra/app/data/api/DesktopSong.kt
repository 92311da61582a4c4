package com.pelnotra.app.data.api

/**
 * 桌面客户端歌曲格式
 */
data class DesktopSong(
    val id: String,
    val name: String,
    val artist: String,
    val album: String,
    val albumId: String,
    val platform: String,
    val cover: String,
    val duration: Long,
    val url: String
)
