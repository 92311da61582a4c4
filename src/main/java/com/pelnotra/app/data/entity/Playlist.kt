/*
 * Room table of playlists; type records whether a playlist holds local or online songs, and both
 * timestamps default to the moment the object is built.
 */
package com.pelnotra.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 歌单实体
 */
@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val description: String = "",
    val type: PlaylistType = PlaylistType.LOCAL,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

/**
 * 歌单类型: 本地歌曲 / 在线歌曲
 */
enum class PlaylistType {
    LOCAL,
    ONLINE
}
