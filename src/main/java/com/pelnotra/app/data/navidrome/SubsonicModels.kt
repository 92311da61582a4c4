/*
 * Gson models for Subsonic JSON answers: every reply parses into one SubsonicResponse whose body
 * holds a nullable field per kind of result, so callers check isOk and then read the field for the
 * endpoint they called. Lists and most counts are nullable, so a key missing from the JSON has to
 * be handled by the caller.
 */
package com.pelnotra.app.data.navidrome

import com.google.gson.annotations.SerializedName

/**
 * Subsonic API 响应 (JSON, f=json). T is not read: every call parses the same envelope.
 */
data class SubsonicResponse<T>(
    @SerializedName("subsonic-response") val subsonicResponse: SubsonicBody
)

/**
 * Gson fills only the fields whose keys appear in the JSON; the others stay null.
 */
data class SubsonicBody(
    val status: String,
    val version: String?,
    val error: SubsonicError?,
    val artists: ArtistsIndex?,
    val artist: ArtistWithAlbums?,
    val albumList2: AlbumList?,
    val album: AlbumWithSongs?,
    val randomSongs: SongList?,
    val searchResult3: SearchResult?,
    val playlists: PlaylistList?,
    val playlist: PlaylistWithSongs?
) {
    /**
     * Only the exact string ok counts as success, so any other status, including a different
     * letter case, is a failure and error is where the reason is read.
     */
    val isOk: Boolean get() = status == "ok"
}

data class SubsonicError(val code: Int, val message: String?)

/**
 * Artists arrive grouped under index entries, each with a heading name and its own artist list.
 */
data class ArtistsIndex(val index: List<ArtistIndex>?)
data class ArtistIndex(val name: String?, val artist: List<Artist>?)
data class AlbumList(val album: List<Album>?)
data class SongList(val song: List<Song>?)
data class PlaylistList(val playlist: List<Playlist>?)

data class Artist(val id: String, val name: String, val albumCount: Int?, val coverArt: String?)

data class ArtistWithAlbums(val id: String, val name: String, val albumCount: Int?, val coverArt: String?, val album: List<Album>?)

data class Album(
    val id: String,
    val name: String,
    val artist: String?,
    val artistId: String?,
    val year: Int?,
    val songCount: Int?,
    val duration: Int?,
    val coverArt: String?
)

/**
 * The same fields as Album, plus the album's songs.
 */
data class AlbumWithSongs(
    val id: String,
    val name: String,
    val artist: String?,
    val artistId: String?,
    val year: Int?,
    val songCount: Int?,
    val duration: Int?,
    val coverArt: String?,
    val song: List<Song>?
)

/** duration in seconds. */
data class Song(
    val id: String,
    val title: String,
    val artist: String?,
    val artistId: String?,
    val album: String?,
    val albumId: String?,
    val track: Int?,
    val year: Int?,
    val genre: String?,
    val duration: Int?,
    val bitRate: Int?,
    val suffix: String?,
    val contentType: String?,
    val coverArt: String?
)

data class Playlist(val id: String, val name: String, val songCount: Int?, val duration: Int?, val owner: String?, val coverArt: String?)

/** A Subsonic server lists a playlist's songs under "entry". */
data class PlaylistWithSongs(
    val id: String,
    val name: String,
    val songCount: Int?,
    val duration: Int?,
    val owner: String?,
    val coverArt: String?,
    @SerializedName("entry") val song: List<Song>?
)

/**
 * Each list defaults to null, so a kind of result absent from the answer leaves its list null.
 */
data class SearchResult(val artist: List<Artist>? = null, val album: List<Album>? = null, val song: List<Song>? = null)
