/*
 * Links an online song to a local playlist, one row per playlist and song id, and stores enough
 * display data to rebuild an OnlineSong without a lookup. Deleting the Playlist cascades to these
 * rows, and the two indices serve lookups by either column.
 */
package com.pelnotra.app.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * 在线播放列表歌曲实体
 * 对应数据库中的 online_playlist_songs 表
 */
@Entity(
    tableName = "online_playlist_songs",
    primaryKeys = ["playlistId", "onlineSongId"],
    foreignKeys = [
        ForeignKey(
            entity = Playlist::class,
            parentColumns = ["id"],
            childColumns = ["playlistId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("playlistId"), Index("onlineSongId")]
)
data class OnlinePlaylistSong(
    val playlistId: Long,
    val onlineSongId: String,           // 在线歌曲ID
    val platform: String,               // 平台标识
    val name: String,                   // 歌曲名
    val artist: String,                 // 歌手
    val album: String = "",             // 专辑
    val addedAt: Long = System.currentTimeMillis(),
    val orderIndex: Int = 0
) {
    /**
     * 转换为 OnlineSong
     */
    fun toOnlineSong(): OnlineSong {
        // picUrl, lrcUrl and streamUrl are not stored, so the rebuilt song keeps their blank
        // defaults and its URL getters fall back to building from the API base URL.
        return OnlineSong(
            id = onlineSongId,
            name = name,
            artist = artist,
            album = album,
            platform = platform
        )
    }
}
