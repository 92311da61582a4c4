/*
 * Pairs local storage of server configs and cached songs, reached through the DAO, with remote
 * library calls. Each remote method builds a new NavidromeClient from the config it is given, so
 * no client is kept between calls. Remote methods return Result values. Song-producing methods
 * convert client items to NavidromeSong using the same client that fetched them. Cached songs are
 * keyed by config id, which ties their lifetime to a config.
 */
package com.pelnotra.app.data.navidrome

import android.util.Log
import com.pelnotra.app.data.dao.NavidromeDao
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.NavidromeSong
import kotlinx.coroutines.flow.Flow

class NavidromeRepository(private val dao: NavidromeDao) {
    
    /**
     * Obtained from the DAO once, at construction; callers collect this Flow instead of querying
     * for the list.
     */
    val allConfigs: Flow<List<NavidromeConfig>> = dao.getAllConfigs()
    
    suspend fun getConfigById(id: Long): NavidromeConfig? = dao.getConfigById(id)
    
    suspend fun getActiveConfig(): NavidromeConfig? = dao.getActiveConfig()
    
    suspend fun saveConfig(config: NavidromeConfig): Long {
        return dao.insertConfig(config)
    }
    
    suspend fun updateConfig(config: NavidromeConfig) {
        dao.updateConfig(config)
    }
    
    suspend fun deleteConfig(config: NavidromeConfig) {
        dao.deleteConfig(config)
        // Songs are linked to a config only by its id, so they are removed here explicitly after
        // the config row.
        dao.deleteSongsByConfig(config.id)
    }
    
    suspend fun updateLastConnected(configId: Long) {
        // Stored as wall-clock epoch milliseconds taken at the moment of the call.
        dao.updateLastConnected(configId, System.currentTimeMillis())
    }
    
    // API methods
    
    suspend fun testConnection(config: NavidromeConfig): Result<Boolean> {
        // The catch covers exceptions from building the client or from ping; a Result.failure that
        // ping returns itself passes through unchanged.
        return try {
            val client = NavidromeClient(config)
            client.ping()
        } catch (e: Exception) {
            Log.e(TAG, "Connection test failed: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    suspend fun getArtists(config: NavidromeConfig): Result<List<Artist>> {
        // Unlike testConnection, there is no catch here, so an exception thrown while building the
        // client reaches the caller.
        val client = NavidromeClient(config)
        return client.getArtists()
    }
    
    suspend fun getArtist(config: NavidromeConfig, id: String): Result<ArtistWithAlbums?> {
        val client = NavidromeClient(config)
        return client.getArtist(id)
    }
    
    /**
     * With the defaults this fetches the 50 newest albums; an offset of 50 with size 50 asks for
     * the second page.
     */
    suspend fun getAlbumList(
        config: NavidromeConfig, 
        type: String = "newest",
        size: Int = 50,
        offset: Int = 0
    ): Result<List<Album>> {
        val client = NavidromeClient(config)
        return client.getAlbumList(type, size, offset)
    }
    
    suspend fun getAlbum(config: NavidromeConfig, id: String): Result<AlbumWithSongs?> {
        val client = NavidromeClient(config)
        return client.getAlbum(id)
    }
    
    suspend fun getRandomSongs(config: NavidromeConfig, size: Int = 50): Result<List<NavidromeSong>> {
        val client = NavidromeClient(config)
        // Result.map converts the songs only on success; a failure is returned as it is.
        return client.getRandomSongs(size).map { songs ->
            songs.map { client.toNavidromeSong(it) }
        }
    }
    
    suspend fun search(config: NavidromeConfig, query: String): Result<SearchResult> {
        val client = NavidromeClient(config)
        return client.search(query)
    }
    
    suspend fun getPlaylists(config: NavidromeConfig): Result<List<Playlist>> {
        val client = NavidromeClient(config)
        return client.getPlaylists()
    }
    
    suspend fun getPlaylistSongs(config: NavidromeConfig, playlistId: String): Result<List<NavidromeSong>> {
        val client = NavidromeClient(config)
        // A null playlist, or one whose song list is null, gives an empty list rather than a
        // failure.
        return client.getPlaylist(playlistId).map { playlist ->
            playlist?.song?.map { client.toNavidromeSong(it) } ?: emptyList()
        }
    }
    
    suspend fun getAlbumSongs(config: NavidromeConfig, albumId: String): Result<List<NavidromeSong>> {
        val client = NavidromeClient(config)
        return client.getAlbum(albumId).map { album ->
            album?.song?.map { client.toNavidromeSong(it) } ?: emptyList()
        }
    }
    
    /**
     * Returns the client's URL string directly, not wrapped in a Result, and does not suspend.
     */
    fun getStreamUrl(config: NavidromeConfig, songId: String): String {
        return NavidromeClient(config).getStreamUrl(songId)
    }
    
    fun getCoverArtUrl(config: NavidromeConfig, id: String, size: Int = 300): String {
        return NavidromeClient(config).getCoverArtUrl(id, size)
    }
    
    // Caching
    
    fun getCachedSongs(configId: Long): Flow<List<NavidromeSong>> {
        return dao.getSongsByConfig(configId)
    }
    
    suspend fun cacheSongs(songs: List<NavidromeSong>) {
        dao.insertSongs(songs)
    }
    
    suspend fun clearCache(configId: Long) {
        dao.deleteSongsByConfig(configId)
    }
    
    suspend fun searchCached(configId: Long, query: String): List<NavidromeSong> {
        // The query is handed over unchanged; how it matches songs is decided by the DAO.
        return dao.searchSongs(configId, query)
    }
    
    companion object {
        private const val TAG = "NavidromeRepository"
    }
}
