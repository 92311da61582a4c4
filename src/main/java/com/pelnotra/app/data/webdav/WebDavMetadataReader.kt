/*
 * Reads the tags of a remote audio file served over WebDAV with basic authentication. readMetadata
 * downloads the whole file into a temporary copy in the given cache folder, parses it with
 * jaudiotagger and deletes the copy whatever happens, returning a failure for HTTP errors or
 * unreadable files. saveCoverToCache writes extracted cover bytes under the cache so a song can
 * refer to its cover by path.
 */
package com.pelnotra.app.data.webdav

import android.util.Log
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.TagOptionSingleton
import org.jaudiotagger.audio.wav.WavOptions

/**
 * WebDAV 音乐文件标签读取: fetches the file into the cache folder and reads its tags (ID3, FLAC,
 * MP4, Ogg, WAV) with jaudiotagger.
 */
object WebDavMetadataReader {

    private const val TAG = "WebDavMetadataReader"

    /** duration in ms; a null field was not in the tags. */
    data class WebDavMetadata(
        val title: String?,
        val artist: String?,
        val album: String?,
        val duration: Long,
        val coverData: ByteArray?,
        val lyrics: String?
    )

    /**
     * OkHttp applies the read timeout to each read, not to the whole download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Runs once, on first use of the object and before any read: Android mode for jaudiotagger,
     * and for WAV files ID3 tags unless only an INFO chunk exists.
     */
    init {
        TagOptionSingleton.getInstance().isAndroid = true
        TagOptionSingleton.getInstance().wavOptions = WavOptions.READ_ID3_UNLESS_ONLY_INFO
    }

    suspend fun readMetadata(fileUrl: String, username: String, password: String, cacheDir: File): Result<WebDavMetadata> =
        withContext(Dispatchers.IO) {
            // jaudiotagger picks its reader from the file name's extension, so the copy keeps it.
            val name = URLDecoder.decode(fileUrl.substringBefore('?').substringAfterLast('/'), "UTF-8")
            // The name is the URL's last path segment with the query dropped and percent-encoding
            // decoded: .../Song%20A.flac?x=1 gives the suffix .flac, and a name without a dot gets
            // .tmp.
            val file = File.createTempFile("webdav_", "." + name.substringAfterLast('.', "tmp"), cacheDir)
            try {
                val request = Request.Builder().url(fileUrl)
                    .header("Authorization", Credentials.basic(username, password))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                    // The whole body is written to disk before parsing; a missing body throws and
                    // lands in the catch below.
                    file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                }
                val audioFile = AudioFileIO.read(file)
                val tag = audioFile.tag
                // Blank values count as absent, and a file without any tag gives null for every
                // text field.
                fun field(key: FieldKey) = tag?.getFirst(key)?.takeIf { it.isNotBlank() }
                // preciseTrackLength is in seconds, so 215.4 s becomes 215400 ms.
                Result.success(
                    WebDavMetadata(
                        title = field(FieldKey.TITLE),
                        artist = field(FieldKey.ARTIST),
                        album = field(FieldKey.ALBUM),
                        duration = (audioFile.audioHeader.preciseTrackLength * 1000).toLong(),
                        coverData = tag?.firstArtwork?.binaryData,
                        lyrics = field(FieldKey.LYRICS)
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read metadata of $fileUrl: ${e.message}")
                Result.failure(e)
            } finally {
                // Runs after success and after failure, so no temporary copy stays behind.
                file.delete()
            }
        }

    /** Writes the cover to cacheDir/webdav_covers/<songId>.img and returns its path, or null. */
    fun saveCoverToCache(coverData: ByteArray, cacheDir: File, songId: String): String? = try {
        // One file per songId, overwritten on every save; the cover folder is created when it is
        // missing.
        val file = File(File(cacheDir, "webdav_covers").apply { mkdirs() }, "$songId.img")
        file.writeBytes(coverData)
        file.absolutePath
    } catch (e: Exception) {
        Log.e(TAG, "Failed to save cover: ${e.message}")
        // A failed write returns null instead of throwing.
        null
    }
}
