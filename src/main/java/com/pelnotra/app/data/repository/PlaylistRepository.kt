/*
 * Manages local and online playlists through the DAO, and converts online playlists to and from
 * the desktop backup structure. Local playlists link to existing Song rows by id through
 * PlaylistSong. Online playlists instead store each song's id, platform, name, artist and album in
 * OnlinePlaylistSong rows. Adding a song reads the current link count to use as its position,
 * inserts the link, then refreshes the playlist's updatedAt. Export reads one snapshot from each
 * Flow with first(), and import rebuilds playlists through createPlaylist and
 * addOnlineSongToPlaylist.
 */
package com.pelnotra.app.data.repository

import com.pelnotra.app.data.api.ApiClient
import com.pelnotra.app.data.api.DesktopBackupData
import com.pelnotra.app.data.api.DesktopPlaylist
import com.pelnotra.app.data.api.DesktopSong
import com.pelnotra.app.data.dao.PlaylistDao
import com.pelnotra.app.data.entity.OnlinePlaylistSong
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.PlaylistSong
import com.pelnotra.app.data.entity.PlaylistType
import com.pelnotra.app.data.entity.Song

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * 歌单数据仓库
 * 支持本地歌单和在线歌单的CRUD操作，以及与桌面端格式的互转
 */
class PlaylistRepository(private val playlistDao: PlaylistDao) {

    val allPlaylists: Flow<List<Playlist>> = playlistDao.getAllPlaylists()

    fun getLocalPlaylists(): Flow<List<Playlist>> = playlistDao.getPlaylistsByType(PlaylistType.LOCAL)

    fun getOnlinePlaylists(): Flow<List<Playlist>> = playlistDao.getPlaylistsByType(PlaylistType.ONLINE)

    suspend fun getPlaylistById(id: Long): Playlist? {
        return playlistDao.getPlaylistById(id)
    }

    suspend fun createPlaylist(name: String, type: PlaylistType, description: String = ""): Long {
        val playlist = Playlist(
            name = name,
            description = description,
            type = type
        )
        return playlistDao.insertPlaylist(playlist)
    }

    suspend fun updatePlaylist(playlist: Playlist) {
        // The caller's updatedAt is always replaced with the current time, so callers need not set
        // it themselves.
        playlistDao.updatePlaylist(playlist.copy(updatedAt = System.currentTimeMillis()))
    }

    suspend fun deletePlaylist(playlist: Playlist) {
        // Link rows are removed before the playlist row, and the type decides which link table is
        // cleared.
        if (playlist.type == PlaylistType.LOCAL) {
            playlistDao.deleteAllSongsFromPlaylist(playlist.id)
        } else {
            playlistDao.deleteAllOnlineSongsFromPlaylist(playlist.id)
        }
        playlistDao.deletePlaylist(playlist)
    }

    // ==================== 本地歌单歌曲操作 ====================

    fun getSongsInPlaylist(playlistId: Long): Flow<List<Song>> {
        return playlistDao.getSongsInPlaylist(playlistId)
    }

    suspend fun addSongToPlaylist(playlistId: Long, song: Song) {
        // The current count becomes the new position, so with three songs already linked the new
        // link gets position 3.
        val position = playlistDao.getLocalSongCount(playlistId)
        playlistDao.insertPlaylistSong(
            PlaylistSong(playlistId = playlistId, songId = song.id, position = position)
        )
        // 更新歌单修改时间
        playlistDao.getPlaylistById(playlistId)?.let { playlist ->
            playlistDao.updatePlaylist(playlist.copy(updatedAt = System.currentTimeMillis()))
        }
    }

    suspend fun removeSongFromPlaylist(playlistId: Long, songId: Long) {
        // Remaining links keep their stored positions; nothing here renumbers them or changes
        // updatedAt.
        playlistDao.removeSongFromPlaylist(playlistId, songId)
    }

    suspend fun isSongInPlaylist(playlistId: Long, songId: Long): Boolean {
        return playlistDao.isSongInPlaylist(playlistId, songId)
    }

    suspend fun getLocalSongCount(playlistId: Long): Int {
        return playlistDao.getLocalSongCount(playlistId)
    }

    // ==================== 在线歌单歌曲操作 ====================

    fun getOnlineSongsInPlaylist(playlistId: Long): Flow<List<OnlinePlaylistSong>> {
        return playlistDao.getOnlineSongsInPlaylist(playlistId)
    }

    suspend fun addOnlineSongToPlaylist(playlistId: Long, song: OnlineSong) {
        // The orderIndex is taken from the count in the same way as local positions.
        val position = playlistDao.getOnlineSongCount(playlistId)
        playlistDao.insertOnlinePlaylistSong(
            OnlinePlaylistSong(
                playlistId = playlistId,
                onlineSongId = song.id,
                platform = song.platform,
                name = song.name,
                artist = song.artist,
                album = song.album,
                orderIndex = position
            )
        )
        playlistDao.getPlaylistById(playlistId)?.let { playlist ->
            playlistDao.updatePlaylist(playlist.copy(updatedAt = System.currentTimeMillis()))
        }
    }

    /**
     * An online song is matched by the pair of song id and platform, not by id alone.
     */
    suspend fun removeOnlineSongFromPlaylist(playlistId: Long, songId: String, platform: String) {
        playlistDao.removeOnlineSongFromPlaylist(playlistId, songId, platform)
    }

    suspend fun isOnlineSongInPlaylist(playlistId: Long, songId: String, platform: String): Boolean {
        return playlistDao.isOnlineSongInPlaylist(playlistId, songId, platform)
    }

    suspend fun getOnlineSongCount(playlistId: Long): Int {
        return playlistDao.getOnlineSongCount(playlistId)
    }

    // ==================== 与桌面端格式的互转 ====================

    /**
     * 导出为桌面端兼容格式
     */
    suspend fun exportToDesktopFormat(): DesktopBackupData {
        // The time zone is set to UTC so the literal Z suffix is correct; epoch 0 formats as
        // 1970-01-01T00:00:00.000Z.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // When the base URL is blank, both generated links below become empty strings.
        val serverUrl = ApiClient.getBaseUrl()

        // 导出在线歌单
        val onlinePlaylists = getOnlinePlaylists().first()
        val desktopPlaylists = onlinePlaylists.map { playlist ->
            val songs = getOnlineSongsInPlaylist(playlist.id).first()
            // Arguments are positional, so their order must match DesktopSong's constructor. The
            // links are built from the song's platform and id, with type=pic for one and
            // type=url&br=320k for the other.
            val desktopSongs = songs.map { song ->
                DesktopSong(
                    song.onlineSongId,
                    song.name,
                    song.artist,
                    song.album,
                    "",
                    song.platform,
                    if (serverUrl.isNotBlank()) "$serverUrl/api/?source=${song.platform}&id=${song.onlineSongId}&type=pic" else "",
                    0L,
                    if (serverUrl.isNotBlank()) "$serverUrl/api/?source=${song.platform}&id=${song.onlineSongId}&type=url&br=320k" else ""
                )
            }

            // The id is derived from the local row id, so playlist 7 exports as
            // android_playlist_7. The cover comes from the first song, or is empty for a playlist
            // with no songs.
            DesktopPlaylist(
                id = "android_playlist_${playlist.id}",
                name = playlist.name,
                description = playlist.description,
                cover = desktopSongs.firstOrNull()?.cover ?: "",
                isDefault = false,
                createdAt = dateFormat.format(Date(playlist.createdAt)),
                updatedAt = dateFormat.format(Date(playlist.updatedAt)),
                songCount = desktopSongs.size,
                songs = desktopSongs
            )
        }

        // Only playlists are filled; favorites, history and settings are written empty, and
        // exportDate is the moment of export.
        return DesktopBackupData(
            exportDate = dateFormat.format(Date()),
            playlists = desktopPlaylists,
            favorites = emptyList(),
            playHistory = emptyList(),
            settings = emptyMap(),
            version = "1.0"
        )
    }

    /**
     * 从桌面端格式导入
     */
    suspend fun importFromDesktopFormat(data: DesktopBackupData): Int {
        // Counts playlists created, including the favorites playlist, not songs.
        var importedCount = 0

        // 导入歌单
        for (desktopPlaylist in data.playlists) {
            // Every imported playlist gets a new row, so importing the same data twice creates a
            // second copy. The desktop id and timestamps are not carried over.
            val playlistId = createPlaylist(
                name = desktopPlaylist.name,
                type = PlaylistType.ONLINE,
                description = desktopPlaylist.description
            )

            for (desktopSong in desktopPlaylist.songs) {
                val onlineSong = OnlineSong(
                    id = desktopSong.id,
                    name = desktopSong.name,
                    artist = desktopSong.artist,
                    album = desktopSong.album,
                    platform = desktopSong.platform
                )
                // Each song goes through the normal add path, which means one count query, one
                // insert and one timestamp update per song.
                addOnlineSongToPlaylist(playlistId, onlineSong)
            }
            importedCount++
        }

        // 导入收藏夹（作为在线歌单）
        if (data.favorites.isNotEmpty()) {
            val favPlaylistId = createPlaylist(
                name = "导入的收藏",
                type = PlaylistType.ONLINE,
                description = "从桌面端导入的收藏歌曲"
            )

            for (favSong in data.favorites) {
                val onlineSong = OnlineSong(
                    id = favSong.id,
                    name = favSong.name,
                    artist = favSong.artist,
                    album = favSong.album,
                    platform = favSong.platform
                )
                addOnlineSongToPlaylist(favPlaylistId, onlineSong)
            }
            importedCount++
        }

        return importedCount
    }
}
