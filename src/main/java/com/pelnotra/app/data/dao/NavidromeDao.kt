/*
 * Room data access for Navidrome server configs and the songs cached for each. Configs are listed
 * newest-created first as a Flow, and the active one is whichever has the latest lastConnectedAt,
 * which updateLastConnected sets. Songs are tied to a config by configId, and every song query
 * filters on it.
 */
package com.pelnotra.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.NavidromeSong
import kotlinx.coroutines.flow.Flow

/**
 * Navidrome 配置数据访问对象
 */
@Dao
interface NavidromeDao {

    /**
     * Returns the row ID generated for the new config.
     */
    @Insert
    suspend fun insertConfig(config: NavidromeConfig): Long

    @Update
    suspend fun updateConfig(config: NavidromeConfig)

    @Delete
    suspend fun deleteConfig(config: NavidromeConfig)

    /**
     * The Flow emits again whenever the table changes.
     */
    @Query("SELECT * FROM navidrome_configs ORDER BY createdAt DESC")
    fun getAllConfigs(): Flow<List<NavidromeConfig>>

    /**
     * Gives null when no row has that id.
     */
    @Query("SELECT * FROM navidrome_configs WHERE id = :id")
    suspend fun getConfigById(id: Long): NavidromeConfig?

    @Query("SELECT * FROM navidrome_configs WHERE lastConnectedAt IS NOT NULL ORDER BY lastConnectedAt DESC LIMIT 1")
    suspend fun getActiveConfig(): NavidromeConfig?

    @Query("UPDATE navidrome_configs SET lastConnectedAt = :time WHERE id = :id")
    suspend fun updateLastConnected(id: Long, time: Long)

    /**
     * A song that conflicts with a stored row replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSongs(songs: List<NavidromeSong>)

    /**
     * Sorted by artist, then album, then title.
     */
    @Query("SELECT * FROM navidrome_songs WHERE configId = :configId ORDER BY artist, album, title")
    fun getSongsByConfig(configId: Long): Flow<List<NavidromeSong>>

    /**
     * Substring match on title, artist or album; an empty query matches every song of the config,
     * and % or _ in the query act as wildcards.
     */
    @Query("SELECT * FROM navidrome_songs WHERE configId = :configId AND (title LIKE '%' || :query || '%' OR artist LIKE '%' || :query || '%' OR album LIKE '%' || :query || '%') ORDER BY artist, album, title")
    suspend fun searchSongs(configId: Long, query: String): List<NavidromeSong>

    /**
     * Sorted by album, then title.
     */
    @Query("SELECT * FROM navidrome_songs WHERE configId = :configId AND artistId = :artistId ORDER BY album, title")
    suspend fun getSongsByArtist(configId: Long, artistId: String): List<NavidromeSong>

    /**
     * Sorted by title.
     */
    @Query("SELECT * FROM navidrome_songs WHERE configId = :configId AND albumId = :albumId ORDER BY title")
    suspend fun getSongsByAlbum(configId: Long, albumId: String): List<NavidromeSong>

    /**
     * Removes only this config's songs; the config row stays.
     */
    @Query("DELETE FROM navidrome_songs WHERE configId = :configId")
    suspend fun deleteSongsByConfig(configId: Long)
}
