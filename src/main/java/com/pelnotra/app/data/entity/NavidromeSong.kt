/*
 * Holds one song cached from a Navidrome server as a Room row keyed by song id plus configId, so
 * the same id under two server configs stays as separate rows. Its helpers build REST URLs under
 * /rest/ from a caller-supplied base URL and auth query string.
 */
package com.pelnotra.app.data.entity

import androidx.room.Entity

/**
 * Navidrome 在线歌曲缓存实体
 */
@Entity(
    tableName = "navidrome_songs",
    primaryKeys = ["id", "configId"]
)
data class NavidromeSong(
    val id: String,
    val title: String,
    val artist: String,
    val artistId: String? = null,
    val album: String,
    val albumId: String? = null,
    val track: Int = 0,
    val year: Int? = null,
    val genre: String? = null,
    val duration: Int = 0,
    val bitRate: Int? = null,
    val suffix: String? = null,
    val contentType: String? = null,
    val coverArtId: String? = null,
    val configId: Long,
    val cachedAt: Long = System.currentTimeMillis()
) {
    /**
     * 获取流媒体 URL
     */
    fun getStreamUrl(baseUrl: String, authParams: String): String {
        return "${baseUrl.trimEnd(*charArrayOf())}/rest/stream?id=$id&$authParams"
    }

    /**
     * 获取封面 URL
     */
    fun getCoverArtUrl(baseUrl: String, authParams: String, size: Int = 300): String {
        // Cover art falls back from coverArtId to albumId to the song id itself, so a song with
        // neither still yields a URL; for example, id "s1" with both null gives id=s1.
        val artId = coverArtId ?: albumId ?: id
        return "${baseUrl.trimEnd(*charArrayOf())}/rest/getCoverArt?id=$artId&size=$size&$authParams"
    }

    /**
     * 格式化时长
     */
    fun formatDuration(): String {
        val minutes = duration / 60
        val seconds = duration % 60
        return "".format(minutes, seconds)
    }
}
