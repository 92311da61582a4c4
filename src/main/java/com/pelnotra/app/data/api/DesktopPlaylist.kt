package com.pelnotra.app.data.api

/**
 * 桌面客户端歌单格式
 */
data class DesktopPlaylist(
    val id: String,
    val name: String,
    val description: String,
    val cover: String,
    val isDefault: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val songCount: Int,
    val songs: List<DesktopSong>
)
