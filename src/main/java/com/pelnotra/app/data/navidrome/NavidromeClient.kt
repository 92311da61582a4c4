/*
 * Wraps a Subsonic-style REST API on the server named in one NavidromeConfig, returning parsed
 * results and ready-made media URLs. Every call goes through buildApiUrl, which adds freshly
 * salted token credentials to the query string, and data calls then go through apiRequest.
 * apiRequest runs the HTTP call on the IO dispatcher and parses the JSON with Gson. Each public
 * fetch maps the parsed envelope to one field, with missing lists replaced by empty ones.
 * toNavidromeSong converts a fetched Song into the stored entity.
 */
package com.pelnotra.app.data.navidrome

import android.util.Log
import com.google.gson.Gson
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.NavidromeSong
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class NavidromeClient(private val config: NavidromeConfig) {

    /**
     * A single OkHttpClient is shared by every request from this instance, with a 30-second limit
     * for connecting and another for each read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    companion object {
        private const val TAG = "NavidromeClient"
        private const val API_VERSION = "1.16.1"
        private const val CLIENT_NAME = "SollinPlayer"
    }

    // Subsonic token auth: t = md5(password + salt), salt freshly generated per request
    private fun getAuthParams(): String {
        // The salt is the first 8 characters of a random UUID string, so two URLs built one after
        // another carry different s and t values.
        val salt = UUID.randomUUID().toString().take(8)
        val token = md5(config.password + salt)
        return buildString {
            append("u=${config.username}")
            append("&t=$token")
            append("&s=$salt")
            append("&v=$API_VERSION")
            append("&c=$CLIENT_NAME")
            // f=json asks the server for JSON, which is the format apiRequest hands to Gson.
            append("&f=json")
        }
    }

    /**
     * Gives callers the same credential string for building their own URLs, with a new salt on
     * each call.
     */
    fun getPublicAuthParams(): String = getAuthParams()

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 16-byte digest gives a 32-character
        // token.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun buildApiUrl(endpoint: String, extraParams: String = ""): String {
        // Trailing slashes are trimmed so that a server URL ending in '/' still yields a single
        // '/' before "rest".
        val baseUrl = config.serverUrl.trimEnd('/')
        val authParams = getAuthParams()
        // Extra parameters are joined after the auth block with '&'; an empty string leaves only
        // the auth parameters.
        val params = if (extraParams.isNotEmpty()) "$authParams&$extraParams" else authParams
        return "$baseUrl/rest/$endpoint?$params"
    }

    /**
     * The reified type makes T::class.java available for Gson, and the blocking execute() runs on
     * Dispatchers.IO. Exceptions raised inside the block come back as Result.failure instead of
     * propagating.
     */
    private suspend inline fun <reified T> apiRequest(url: String): Result<T> = withContext(Dispatchers.IO) {
        try {
            // Only the part before '?' is logged, so the token and salt stay out of this log line.
            Log.d(TAG, "API Request: ${url.substringBefore('?')}")
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()

            // A non-2xx status closes the response and reports its code and message as the
            // failure.
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(Exception("HTTP ${response.code}: ${response.message}"))
            }

            val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
            Log.d(TAG, "API Response: ${body.take(500)}")

            // The class token carries no generic argument, so Gson reads the envelope by its raw
            // class.
            val result = gson.fromJson(body, T::class.java)
            Result.success(result)
        } catch (e: Exception) {
            Log.e(TAG, "API Error: ${e.message}", e)
            Result.failure(e)
        }
    }

    suspend fun ping(): Result<Boolean> {
        val url = buildApiUrl("ping")
        // The result is true only when the envelope reports ok. HTTP errors and parse errors
        // remain failures instead of false.
        return apiRequest<SubsonicResponse<Unit>>(url).map { it.subsonicResponse.isOk }
    }

    suspend fun getArtists(): Result<List<Artist>> {
        val url = buildApiUrl("getArtists")
        // Artists come grouped by index, and these groups are flattened into one list. A missing
        // index or a missing group list counts as empty.
        return apiRequest<SubsonicResponse<Unit>>(url).map { response ->
            response.subsonicResponse.artists?.index?.flatMap { it.artist ?: emptyList() } ?: emptyList()
        }
    }

    suspend fun getArtist(id: String): Result<ArtistWithAlbums?> {
        val url = buildApiUrl("getArtist", "id=$id")
        return apiRequest<SubsonicResponse<Unit>>(url).map { response ->
            response.subsonicResponse.artist
        }
    }

    suspend fun getAlbumList(type: String = "newest", size: Int = 50, offset: Int = 0): Result<List<Album>> {
        // size and offset page through the list, so size 50 with offset 50 asks for the second
        // page of 50. type is sent as given.
        val url = buildApiUrl("getAlbumList2", "type=$type&size=$size&offset=$offset")
        return apiRequest<SubsonicResponse<Unit>>(url).map { response ->
            response.subsonicResponse.albumList2?.album ?: emptyList()
        }
    }

    suspend fun getAlbum(id: String): Result<AlbumWithSongs?> {
        val url = buildApiUrl("getAlbum", "id=$id")
        return apiRequest<SubsonicResponse<Unit>>(url).map { response ->
            response.subsonicResponse.album
        }
    }

    suspend fun getRandomSongs(size: Int = 50): Result<List<Song>> {
        val url = buildApiUrl("getRandomSongs", "size=$size")
        return apiRequest<SubsonicResponse<Unit>>(url).map { response ->
            response.subsonicResponse.randomSongs?.song ?: emptyList()
        }
    }

    suspend fun search(query: String, artistCount: Int = 10, albumCount: Int = 10, songCount: Int = 20): Result<SearchResult> {
        // The query is URL-encoded as UTF-8 because it is free text, while the numeric counts are
        // inserted as they are.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = buildApiUrl("search3", "query=$encodedQuery&artistCount=$artistCount&albumCount=$albumCount&songCount=$songCount")
        return apiRequest<SubsonicResponse<Unit>>(url).map { response ->
            response.subsonicResponse.searchResult3 ?: SearchResult()
        }
    }

    suspend fun getPlaylists(): Result<List<Playlist>> {
        val url = buildApiUrl("getPlaylists")
        return apiRequest<SubsonicResponse<Unit>>(url).map { response ->
            response.subsonicResponse.playlists?.playlist ?: emptyList()
        }
    }

    suspend fun getPlaylist(id: String): Result<PlaylistWithSongs?> {
        val url = buildApiUrl("getPlaylist", "id=$id")
        return apiRequest<SubsonicResponse<Unit>>(url).map { response ->
            response.subsonicResponse.playlist
        }
    }

    fun getStreamUrl(songId: String): String {
        // No request is made here. The salt and token are fixed when the URL is built and travel
        // inside it to the player.
        return buildApiUrl("stream", "id=$songId")
    }

    fun getCoverArtUrl(id: String, size: Int = 300): String {
        return buildApiUrl("getCoverArt", "id=$id&size=$size")
    }

    /**
     * Missing text fields get display defaults and missing numbers become 0. configId ties the
     * song to this configured server.
     */
    fun toNavidromeSong(song: Song): NavidromeSong {
        return NavidromeSong(
            id = song.id,
            title = song.title,
            artist = song.artist ?: "未知艺术家",
            artistId = song.artistId,
            album = song.album ?: "未知专辑",
            albumId = song.albumId,
            track = song.track ?: 0,
            year = song.year,
            genre = song.genre,
            duration = song.duration ?: 0,
            bitRate = song.bitRate,
            suffix = song.suffix,
            contentType = song.contentType,
            coverArtId = song.coverArt,
            configId = config.id
        )
    }
}
