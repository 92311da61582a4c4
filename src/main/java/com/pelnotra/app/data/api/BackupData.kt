package com.pelnotra.app.data.api

/**
 * 备份数据
 */
data class BackupData(
    val playlists: List<PlaylistBackup>,
    val settings: SettingsBackup,
    val webDavConfigs: List<WebDavConfigBackup> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
