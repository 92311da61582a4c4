/*
 * Keeps the local library in the songs table and derives albums and artists from it in memory
 * instead of storing them. scanMusic walks folders for audio files, reads each file's tags through
 * readSong, writes it by path and then deletes rows whose files were not found; allSongs and
 * search observe the table through the DAO. getLyrics reads an .lrc file beside the song, and
 * scanFolder only hands files to the platform's media scanner.
 */
package com.pelnotra.app.data.repository

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Environment
import com.pelnotra.app.R
import com.pelnotra.app.data.dao.SongDao
import com.pelnotra.app.data.entity.Album
import com.pelnotra.app.data.entity.Artist
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.Song
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 本地音乐仓库: the songs table, filled by scanning the chosen folders
 */
class MusicRepository(private val context: Context, private val songDao: SongDao) {

    /**
     * One flow over the whole table; getAlbums, getArtists and scanMusic take its current value
     * with first().
     */
    val allSongs: Flow<List<Song>> = songDao.getAllSongs()

    fun search(query: String): Flow<List<Song>> = songDao.searchSongs(query)

    /**
     * Groups by album name alone, so same-named albums by different artists merge; the artist is
     * the one shared name or else the first song's. Ids are group positions in first-seen order,
     * so they change when the song list changes.
     */
    fun getAlbumsFromSongs(songs: List<Song>): List<Album> =
        songs.groupBy { it.album }.entries.mapIndexed { index, (name, albumSongs) ->
            Album(
                id = index.toLong(),
                name = name,
                artist = albumSongs.map { it.artist }.distinct().singleOrNull() ?: albumSongs.first().artist,
                songCount = albumSongs.size,
                albumArtUri = albumSongs.firstNotNullOfOrNull { it.albumArtUri }
            )
        }.sortedBy { it.name.lowercase() }

    /**
     * Groups by exact artist name; albumCount counts the distinct album names among that artist's
     * songs, and ids are positions in first-seen order as for albums.
     */
    fun getArtistsFromSongs(songs: List<Song>): List<Artist> =
        songs.groupBy { it.artist }.entries.mapIndexed { index, (name, artistSongs) ->
            Artist(
                id = index.toLong(),
                name = name,
                songCount = artistSongs.size,
                albumCount = artistSongs.map { it.album }.distinct().size
            )
        }.sortedBy { it.name.lowercase() }

    suspend fun getAlbums(): List<Album> = getAlbumsFromSongs(allSongs.first())

    suspend fun getArtists(): List<Artist> = getArtistsFromSongs(allSongs.first())

    /**
     * Asks the platform's media scanner to index a folder's files; the library itself is filled by scanMusic.
     */
    suspend fun scanFolder(path: String) = withContext(Dispatchers.IO) {
        val files = File(path).walkTopDown().filter { it.isFile }.map { it.absolutePath }.toList()
        MediaScannerConnection.scanFile(context, files.toTypedArray(), null, null)
    }

    /**
     * Walks each folder's audio files (with no folder, the whole shared storage) into the songs table
     * and returns how many songs the folders hold. The library then holds those songs and no others.
     */
    suspend fun scanMusic(folders: Set<String>): Int = withContext(Dispatchers.IO) {
        // Every audio path found in any folder; a file under two chosen folders counts once, and
        // songs whose paths are missing here are removed at the end.
        val paths = HashSet<String>()
        // An empty set stands for the whole shared storage root.
        for (folder in folders.ifEmpty { setOf(Environment.getExternalStorageDirectory().path) }) {
            val root = File(folder)
            // A folder that is missing or is not a directory is skipped without error.
            if (!root.isDirectory) continue
            val files = root.walkTopDown().filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }.toList()
            for (file in files) {
                val existing = songDao.getSongByPath(file.absolutePath)
                // The stored id is carried over for a path already in the table; an id of 0 lets
                // Room generate a new one.
                songDao.insertSong(readSong(file).copy(id = existing?.id ?: 0))
                paths += file.absolutePath
            }
        }
        // Runs only after all folders are walked, so songs whose files are gone or whose folder is
        // no longer chosen are dropped; the result is the number of distinct audio files found.
        songDao.deleteSongs(allSongs.first().filter { it.path !in paths })
        paths.size
    }

    private fun readSong(file: File): Song {
        // The retriever is released in finally, even when the file cannot be opened.
        val retriever = MediaMetadataRetriever()
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var duration = 0L
        try {
            retriever.setDataSource(file.absolutePath)
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
            // Duration is in milliseconds as the platform reports it; a missing or non-numeric
            // value gives 0.
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            // Files the platform cannot read keep the names taken from the path
        } finally {
            retriever.release()
        }
        // Only an image with one of these exact names in the song's own folder becomes the cover,
        // tried in this order.
        val cover = listOf("cover.jpg", "cover.png", "folder.jpg").map { File(file.parentFile, it) }.firstOrNull { it.isFile }
        // Blank tags count as missing: /music/Live/track01.flac with no tags gets title track01,
        // album Live and the localized unknown artist.
        return Song(
            title = title?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension,
            artist = artist?.takeIf { it.isNotBlank() } ?: context.getString(R.string.unknown_artist),
            album = album?.takeIf { it.isNotBlank() } ?: file.parentFile?.name ?: context.getString(R.string.unknown_album),
            duration = duration,
            path = file.absolutePath,
            albumArtPath = cover?.absolutePath
        )
    }

    /**
     * The lyrics of the .lrc file beside the song (same name), in time order; empty when there is none.
     */
    suspend fun getLyrics(song: Song): List<LyricLine> = withContext(Dispatchers.IO) {
        // For /music/a/song.mp3 this is /music/a/song.lrc; the base name must match exactly.
        val lrc = File(song.path).let { File(it.parentFile, it.nameWithoutExtension + ".lrc") }
        if (!lrc.isFile) return@withContext emptyList()
        // Matches [mm:ss] with an optional one-to-three digit fraction after a dot or colon; tags
        // such as [ar:name] do not match.
        val timeTag = Regex("\\[(\\d{1,2}):(\\d{2})(?:[.:](\\d{1,3}))?]")
        lrc.readLines().flatMap { line ->
            val tags = timeTag.findAll(line).toList()
            // Text is whatever follows the last time tag, so a line with several tags gives one
            // LyricLine per tag with the same text; lines without tags or without text yield
            // nothing.
            val text = line.substring(tags.lastOrNull()?.range?.last?.plus(1) ?: 0).trim()
            if (text.isEmpty()) emptyList() else tags.map { tag ->
                val (min, sec, frac) = tag.destructured
                // The fraction is scaled by its digit count, so .5, .50 and .500 are all 500 ms:
                // [01:02.50] gives 60000 + 2000 + 500 = 62500 ms.
                val millis = when (frac.length) { 0 -> 0L; 1 -> frac.toLong() * 100; 2 -> frac.toLong() * 10; else -> frac.toLong() }
                LyricLine(min.toLong() * 60_000 + sec.toLong() * 1000 + millis, text)
            }
        }.sortedBy { it.timeMs }
    }

    companion object {
        /**
         * Extensions are compared in lower case, so FLAC and flac both match.
         */
        private val AUDIO_EXTENSIONS = setOf("mp3", "flac", "wav", "m4a", "aac", "ogg", "opus", "wma", "ape")
    }
}
