package com.pelnotra.app.data.api

/**
 * 桌面客户端备份数据格式
 */
data class DesktopBackupData(
    val exportDate: String,
    val favorites: List<DesktopSong> = emptyList(),
    val playlists: List<DesktopPlaylist> = emptyList(),
    val playHistory: List<DesktopSong> = emptyList(),
    val settings: Map<String, Any?> = emptyMap(),
    val version: String = "1.0"
)
