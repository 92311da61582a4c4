package com.pelnotra.app.data.entity

import android.net.Uri
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.File

/**
 * 本地歌曲实体
 */
@Entity(tableName = "songs", indices = [Index(value = ["path"], unique = true)])
data class Song(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long = 0L,    // 毫秒
    val path: String,
    val albumArtPath: String? = null,
    val dateAdded: Long = System.currentTimeMillis()
) {
    /** 播放地址 */
    val contentUri: Uri get() = Uri.fromFile(File(path))

    /** 封面地址, null when the file has no cover beside it */
    val albumArtUri: Uri? get() = albumArtPath?.let { Uri.fromFile(File(it)) }
}
