/*
 * Serves a Subsonic-style REST API over a fixed library built in init: three artists, four albums,
 * ten tracks and two playlists. handle, under the instance lock, checks the salted-token login on
 * every request, then strips /rest/ and .view to get the endpoint name. It answers through
 * respond, which always uses HTTP 200 and marks failures only in the body. Streaming a track
 * raises its album's play count, which the frequent album list sorts by, and caches the generated
 * WAV per track id.
 */
package com.pelnotra.stubs

import java.security.MessageDigest

/**
 * Stand-in for a Subsonic-API music server (what NavidromeClient talks to), over a small library it
 * makes itself (WAV sine tones, one-colour PNG covers). Every call is GET /rest/<name>[.view] with
 * u, t = md5(password + s), s, v, c, f=json; a wrong user or token answers error 40, as Subsonic
 * does, inside {"subsonic-response": {"status": "failed", "error": {code, message}}}.
 * Endpoints: ping, getArtists, getArtist, getAlbumList2 (newest, alphabeticalByName,
 * alphabeticalByArtist, frequent, random), getAlbum, getRandomSongs, search3, getPlaylists,
 * getPlaylist (songs under "entry"), stream (audio/wav, counted for "frequent"), getCoverArt (PNG).
 *
 * By hand (after `mvn -q test-compile`; exec.args must not reach a build phase): `mvn -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.pelnotra.stubs.SubsonicServerKt -Dexec.args="port=4533 user=demo password=demo"`,
 * then add a Navidrome server in the app with http://127.0.0.1:4533 and that user and password.
 */
class SubsonicServer(port: Int = 0, private val user: String, private val password: String) : StubServer(port) {

    /**
     * tone is 200 + 30 × the number of tracks made before this one, so tr-1 is 200 Hz and tr-10 is
     * 470 Hz.
     */
    class Track(val id: String, val title: String, val artist: Artist, val album: Album, val track: Int, val tone: Double)
    /**
     * created is the number of albums that existed before this one (0 for al-1, 3 for al-4), so
     * newest lists al-4 first. plays counts streams of any of its tracks.
     */
    class Album(val id: String, val name: String, val artist: Artist, val year: Int, val created: Int) {
        val tracks = mutableListOf<Track>()
        var plays = 0
    }
    class Artist(val id: String, val name: String) { val albums = mutableListOf<Album>() }
    class Playlist(val id: String, val name: String, val entries: List<Track>)

    val artists = mutableListOf<Artist>()
    val tracks = mutableListOf<Track>()
    val playlists = mutableListOf<Playlist>()
    private val audio = mutableMapOf<String, ByteArray>()

    /**
     * Ids follow creation order: ar-1 to ar-3, al-1 to al-4 and tr-1 to tr-10. The artist is added
     * to artists before its albums, so the album count already includes that artist's earlier
     * albums.
     */
    init {
        LIBRARY.forEach { (artistName, albums) ->
            val artist = Artist("ar-${artists.size + 1}", artistName).also { artists += it }
            albums.forEach { (albumName, year, titles) ->
                val album = Album("al-${artists.sumOf { it.albums.size } + 1}", albumName, artist, year, artists.sumOf { it.albums.size })
                artist.albums += album
                titles.forEachIndexed { i, title ->
                    Track("tr-${tracks.size + 1}", title, artist, album, i + 1, 200.0 + 30 * tracks.size)
                        .also { album.tracks += it; tracks += it }
                }
            }
        }
        /**
         * The first track of each album: tr-1, tr-4, tr-7 and tr-9.
         */
        playlists += Playlist("pl-1", "Every first track", artists.flatMap { it.albums }.map { it.tracks.first() })
        /**
         * Tones under 300 Hz are tr-1 to tr-4 (200, 230, 260 and 290 Hz).
         */
        playlists += Playlist("pl-2", "Long tones", tracks.filter { it.tone < 300 })
    }

    /**
     * "/rest/ping.view" gives "ping". A path outside /rest/ keeps its leading slash and, once
     * signed in, gets the unknown-endpoint error.
     */
    override fun handle(call: Call) = synchronized(this) {
        val name = call.path.removePrefix("/rest/").removeSuffix(".view")
        val q = call.query
        val salt = q["s"].orEmpty()
        // t must equal the lowercase hex MD5 of the password followed by s; a missing s fails even
        // when u is right.
        if (q["u"] != user || salt.isEmpty() || q["t"] != md5(password + salt)) {
            return@synchronized respond(call, "error" to mapOf("code" to 40, "message" to "Wrong username or password"), failed = true)
        }
        // A missing or non-numeric parameter falls back to the given default.
        val count = { key: String, default: Int -> q[key]?.toIntOrNull() ?: default }
        when (name) {
            "ping" -> respond(call)
            "getArtists" -> respond(call, "artists" to mapOf("ignoredArticles" to "", "index" to
                artists.sortedBy { it.name.lowercase() }.groupBy { it.name.first().uppercase() }
                    .map { (letter, list) -> mapOf("name" to letter, "artist" to list.map { artistJson(it) }) }))
            "getArtist" -> artists.firstOrNull { it.id == q["id"] }
                ?.let { respond(call, "artist" to artistJson(it) + ("album" to it.albums.map { a -> albumJson(a) })) }
                ?: notFound(call, "Artist")
            "getAlbumList2" -> {
                val all = artists.flatMap { it.albums }
                // A missing or unknown type answers error 10.
                val sorted = when (q["type"]) {
                    "newest" -> all.sortedByDescending { it.created }
                    "alphabeticalByName" -> all.sortedBy { it.name.lowercase() }
                    "alphabeticalByArtist" -> all.sortedBy { it.artist.name.lowercase() }
                    "frequent" -> all.sortedByDescending { it.plays }
                    "random" -> all.shuffled()
                    else -> return@synchronized respond(call, "error" to mapOf("code" to 10, "message" to "Unknown list type: ${q["type"]}"), failed = true)
                }
                // offset=2 with the default size of 10 returns the last two of the four albums.
                respond(call, "albumList2" to mapOf("album" to sorted.drop(count("offset", 0)).take(count("size", 10)).map { albumJson(it) }))
            }
            "getAlbum" -> artists.flatMap { it.albums }.firstOrNull { it.id == q["id"] }
                ?.let { respond(call, "album" to albumJson(it) + ("song" to it.tracks.map { t -> trackJson(t) })) }
                ?: notFound(call, "Album")
            "getRandomSongs" -> respond(call, "randomSongs" to mapOf("song" to tracks.shuffled().take(count("size", 10)).map { trackJson(it) }))
            "search3" -> {
                // Quotes, asterisks and spaces are trimmed from both ends. A query of "" trims to
                // empty, and since every string contains "", it returns up to the count of each
                // kind.
                val query = q["query"].orEmpty().trim('"', '*', ' ')
                val hit = { text: String -> text.contains(query, ignoreCase = true) }
                respond(call, "searchResult3" to mapOf(
                    "artist" to artists.filter { hit(it.name) }.take(count("artistCount", 20)).map { artistJson(it) },
                    "album" to artists.flatMap { it.albums }.filter { hit(it.name) }.take(count("albumCount", 20)).map { albumJson(it) },
                    "song" to tracks.filter { hit(it.title) }.take(count("songCount", 20)).map { trackJson(it) }))
            }
            "getPlaylists" -> respond(call, "playlists" to mapOf("playlist" to playlists.map { playlistJson(it) }))
            "getPlaylist" -> playlists.firstOrNull { it.id == q["id"] }
                ?.let { respond(call, "playlist" to playlistJson(it) + ("entry" to it.entries.map { t -> trackJson(t) })) }
                ?: notFound(call, "Playlist")
            "stream" -> tracks.firstOrNull { it.id == q["id"] }?.let {
                // This count is what the frequent album list sorts by.
                it.album.plays++
                call.bytes(200, "audio/wav", audio.getOrPut(it.id) { Media.wav(it.tone) })
            } ?: notFound(call, "Song")
            "getCoverArt" -> artists.flatMap { it.albums }.firstOrNull { it.id == q["id"] }
                ?.let { call.bytes(200, "image/png", Media.png(it.name.hashCode() and 0xFFFFFF, count("size", 300).coerceIn(1, 600))) }
                ?: notFound(call, "Cover art")
            else -> respond(call, "error" to mapOf("code" to 0, "message" to "Unknown endpoint: $name"), failed = true)
        }
    }

    /**
     * first() holds because every artist in LIBRARY has at least one album; the artist's cover id
     * is an album id, which getCoverArt accepts.
     */
    private fun artistJson(a: Artist) = mapOf("id" to a.id, "name" to a.name, "albumCount" to a.albums.size, "coverArt" to a.albums.first().id)

    /**
     * duration is tracks × SECONDS, which matches the 2-second length of each generated WAV.
     */
    private fun albumJson(a: Album) = mapOf("id" to a.id, "name" to a.name, "artist" to a.artist.name, "artistId" to a.artist.id,
        "year" to a.year, "songCount" to a.tracks.size, "duration" to a.tracks.size * SECONDS, "coverArt" to a.id)

    private fun trackJson(t: Track) = mapOf("id" to t.id, "parent" to t.album.id, "isDir" to false, "title" to t.title,
        "album" to t.album.name, "albumId" to t.album.id, "artist" to t.artist.name, "artistId" to t.artist.id,
        "track" to t.track, "year" to t.album.year, "genre" to "Tone", "coverArt" to t.album.id, "duration" to SECONDS,
        "bitRate" to 128, "suffix" to "wav", "contentType" to "audio/wav", "type" to "music")

    /**
     * first() holds because both playlists built in init have entries.
     */
    private fun playlistJson(p: Playlist) = mapOf("id" to p.id, "name" to p.name, "owner" to user, "public" to true,
        "songCount" to p.entries.size, "duration" to p.entries.size * SECONDS, "coverArt" to p.entries.first().album.id)

    private fun notFound(call: Call, what: String) =
        respond(call, "error" to mapOf("code" to 70, "message" to "$what not found"), failed = true)

    /**
     * The HTTP status is always 200. The content pairs sit beside status and version inside
     * subsonic-response.
     */
    private fun respond(call: Call, vararg content: Pair<String, Any>, failed: Boolean = false) =
        call.json(200, mapOf("subsonic-response" to mapOf("status" to if (failed) "failed" else "ok", "version" to "1.16.1") + content))

    /**
     * Formats each digest byte as two lowercase hex digits, giving the 32-character form that t is
     * compared with.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Matches the 2-second default of Media.wav, so the reported durations agree with the
         * streamed audio.
         */
        private const val SECONDS = 2
        private val LIBRARY = listOf(
            "Sine Quartet" to listOf(Triple("First Light", 2021, listOf("Morning Tone", "Noon Tone", "Evening Tone"))),
            "小方波" to listOf(Triple("四季", 2022, listOf("春", "夏", "秋")), Triple("夜曲", 2023, listOf("月光", "星光"))),
            "Carrier Wave" to listOf(Triple("Frequencies", 2024, listOf("Low Hum", "High Hum")))
        )
    }
}

/** Arguments: port=N user=NAME password=SECRET (each optional; defaults 4533, demo, demo). */
fun main(args: Array<String>) {
    // Each argument is split at its first '='; without arguments the server uses port 4533 with
    // user and password demo.
    val opts = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val server = SubsonicServer(opts["port"]?.toInt() ?: 4533, opts["user"] ?: "demo", opts["password"] ?: "demo").apply { start() }
    println("Subsonic server on ${server.url}")
}
