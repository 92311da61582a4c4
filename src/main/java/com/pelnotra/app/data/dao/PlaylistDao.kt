/*
 * Gives Room access to playlists and their two kinds of member. Local songs are linked through
 * playlist_songs rows by song id, and online songs are stored whole in online_playlist_songs,
 * keyed by platform and id. The list queries return Flows that Room runs again whenever those
 * tables change, while edits are suspend calls. Clearing a playlist takes one delete for each
 * table, and the song counts are also per table.
 */
package com.pelnotra.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.pelnotra.app.data.entity.OnlinePlaylistSong
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.PlaylistSong
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.entity.Song
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY updatedAt DESC")
    fun getAllPlaylists(): Flow<List<Playlist>>

    @Query("SELECT * FROM playlists WHERE type = :type ORDER BY updatedAt DESC")
    fun getPlaylistsByType(type: PlaylistType): Flow<List<Playlist>>

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getPlaylistById(id: Long): Playlist?

    @Insert
    suspend fun insertPlaylist(playlist: Playlist): Long

    @Update
    suspend fun updatePlaylist(playlist: Playlist)

    @Delete
    suspend fun deletePlaylist(playlist: Playlist)

    /**
     * Only the links are removed; the rows in songs stay.
     */
    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun deleteAllSongsFromPlaylist(playlistId: Long)

    @Query("DELETE FROM online_playlist_songs WHERE playlistId = :playlistId")
    suspend fun deleteAllOnlineSongsFromPlaylist(playlistId: Long)

    /**
     * Songs come in the playlist's position order, and a link whose song row is gone drops out of
     * the inner join.
     */
    @Query("SELECT songs.* FROM songs INNER JOIN playlist_songs ON songs.id = playlist_songs.songId WHERE playlist_songs.playlistId = :playlistId ORDER BY playlist_songs.position")
    fun getSongsInPlaylist(playlistId: Long): Flow<List<Song>>

    @Query("SELECT COUNT(*) FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun getLocalSongCount(playlistId: Long): Int

    /**
     * With IGNORE, adding a link that clashes with an existing row does nothing and raises no
     * error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPlaylistSong(playlistSong: PlaylistSong)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun removeSongFromPlaylist(playlistId: Long, songId: Long)

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId)")
    suspend fun isSongInPlaylist(playlistId: Long, songId: Long): Boolean

    @Query("SELECT * FROM online_playlist_songs WHERE playlistId = :playlistId ORDER BY orderIndex")
    fun getOnlineSongsInPlaylist(playlistId: Long): Flow<List<OnlinePlaylistSong>>

    @Query("SELECT COUNT(*) FROM online_playlist_songs WHERE playlistId = :playlistId")
    suspend fun getOnlineSongCount(playlistId: Long): Int

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOnlinePlaylistSong(song: OnlinePlaylistSong)

    /**
     * An online song is matched by its id and platform together, so the same id on two platforms
     * names two different rows.
     */
    @Query("DELETE FROM online_playlist_songs WHERE playlistId = :playlistId AND onlineSongId = :songId AND platform = :platform")
    suspend fun removeOnlineSongFromPlaylist(playlistId: Long, songId: String, platform: String)

    @Query("SELECT EXISTS(SELECT 1 FROM online_playlist_songs WHERE playlistId = :playlistId AND onlineSongId = :songId AND platform = :platform)")
    suspend fun isOnlineSongInPlaylist(playlistId: Long, songId: String, platform: String): Boolean
}
