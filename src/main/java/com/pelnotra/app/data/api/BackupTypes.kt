/*
 * Gives the shape of a playlist backup and a settings backup: a playlist keeps its online songs by
 * platform and id, and its local songs by file path and metadata.
 */
package com.pelnotra.app.data.api

/**
 * 歌单备份
 */
data class PlaylistBackup(
    val name: String,
    val type: String,
    val description: String,
    val onlineSongs: List<SongBackup>,
    val localSongs: List<LocalSongBackup>
)

data class SongBackup(
    val id: String,
    val name: String,
    val artist: String,
    val album: String,
    val platform: String,
    val isLocal: Boolean
)

data class LocalSongBackup(
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val filePath: String
)

/**
 * The settings saved with a backup, among them the music API base URL and the download folder.
 */
data class SettingsBackup(
    val themeMode: String,
    val apiBaseUrl: String,
    val enableOnlineMusic: Boolean,
    val enableWebDavIntegration: Boolean,
    val downloadDir: String
)
