/*
 * Join rows linking a playlist to a local song, with the song's place in the list and the time it
 * was added.
 */
package com.pelnotra.app.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * 歌单与本地歌曲的关联
 */
@Entity(
    tableName = "playlist_songs",
    primaryKeys = ["playlistId", "songId"],
    foreignKeys = [
        ForeignKey(entity = Playlist::class, parentColumns = ["id"], childColumns = ["playlistId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = Song::class, parentColumns = ["id"], childColumns = ["songId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("playlistId"), Index("songId")]
)
/**
 * The cascading keys drop the row when its playlist or its song is deleted, and the composite key
 * lets each pair appear only once.
 */
data class PlaylistSong(
    val playlistId: Long,
    val songId: Long,
    val position: Int = 0,
    val addedAt: Long = System.currentTimeMillis()
)
