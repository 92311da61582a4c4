package com.pelnotra.stubs

/**
 * Stand-in for the online music API ("TuneHub") that TuneHubApi, OnlineSong and the player call,
 * over a small catalogue it makes itself: per platform (netease, kuwo, qq) a few songs, each a
 * short WAV sine tone with a one-colour PNG cover, made in memory.
 *
 * Every call is GET /api/?type=…:
 * - search (source, keyword, limit, page) and aggregateSearch (keyword): {code, message, data: {results: [{id, name, artist, album, platform}]}}
 * - toplists (source): {data: {list: [新歌榜], categories: [{name: "热门", list: [热歌榜]}]}}, items {id, name, sourceId, updateFrequency, pub}
 * - toplist (source, id): {data: {list: [{id, name, artist, album, cover}], source}}; 热歌榜 ranks by how often each song was played (type=url)
 * - lrc (source, id): LRC text; playlist (source, id = an album name): {data: {info: {name}, list: […]}}
 * - url (source, id, br): the audio (audio/wav); pic (source, id): the cover (image/png)
 *
 * By hand (after `mvn -q test-compile`; exec.args must not reach a build phase): `mvn -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.pelnotra.stubs.MusicApiServerKt -Dexec.args="port=8083"`, then set the app's
 * API base URL (AppPreferences.setApiBaseUrl, or the config server) to http://127.0.0.1:8083.
 */
class MusicApiServer(port: Int = 0) : StubServer(port) {

    class Song(val id: String, val name: String, val artist: String, val album: String, val platform: String, val tone: Double) {
        var plays = 0
    }

    private val platforms = listOf("netease", "kuwo", "qq")
    val songs: List<Song> = platforms.flatMapIndexed { p, platform ->
        CATALOGUE.mapIndexed { i, (name, artist, album) ->
            Song("${p + 1}${"%03d".format(i + 1)}", name, artist, album, platform, 220.0 + 40 * i + 10 * p)
        }
    }
    private val audio = mutableMapOf<Song, ByteArray>()

    override fun handle(call: Call) = synchronized(this) {
        if (call.path.trimEnd('/') != "/api") return@synchronized fail(call, 404, "Not found")
        val q = call.query
        val source = q["source"]
        val type = q["type"]
        if (type != "aggregateSearch" && source !in platforms) return@synchronized fail(call, 400, "不支持的平台: $source")
        val song = q["id"]?.let { id -> songs.firstOrNull { it.platform == source && it.id == id } }
        when (type) {
            "search" -> {
                val limit = q["limit"]?.toIntOrNull() ?: 30
                val page = q["page"]?.toIntOrNull() ?: 1
                results(call, find(q["keyword"], source).drop((page - 1) * limit).take(limit))
            }
            "aggregateSearch" -> results(call, find(q["keyword"], null))
            "toplists" -> ok(call, mapOf(
                "list" to listOf(topList("new", "新歌榜", "每天更新")),
                "categories" to listOf(mapOf("name" to "热门", "list" to listOf(topList("hot", "热歌榜", "实时更新"))))
            ))
            "toplist" -> {
                val list = when (q["id"]) {
                    "new" -> songs.filter { it.platform == source }.reversed()
                    "hot" -> songs.filter { it.platform == source }.sortedByDescending { it.plays }
                    else -> return@synchronized fail(call, 404, "排行榜不存在")
                }
                ok(call, mapOf("source" to source, "list" to list.map { it.json() + ("cover" to "$url/api/?source=$source&id=${it.id}&type=pic") }))
            }
            "playlist" -> {
                val list = songs.filter { it.platform == source && it.album == q["id"] }
                if (list.isEmpty()) fail(call, 404, "歌单不存在")
                else ok(call, mapOf("info" to mapOf("name" to q["id"]), "list" to list.map { it.json() }))
            }
            "lrc", "url", "pic" -> when {
                song == null -> fail(call, 404, "歌曲不存在")
                type == "lrc" -> call.text(200, lrc(song))
                type == "pic" -> call.bytes(200, "image/png", Media.png(song.name.hashCode() and 0xFFFFFF))
                else -> {
                    song.plays++
                    call.bytes(200, "audio/wav", audio.getOrPut(song) { Media.wav(song.tone) })
                }
            }
            else -> fail(call, 400, "不支持的类型: $type")
        }
    }

    private fun find(keyword: String?, platform: String?) = songs.filter { s ->
        (platform == null || s.platform == platform) && !keyword.isNullOrBlank() &&
            listOf(s.name, s.artist, s.album).any { it.contains(keyword, ignoreCase = true) }
    }

    private fun topList(id: String, name: String, pub: String) =
        mapOf("id" to id, "name" to name, "sourceId" to id, "pub" to pub)

    private fun Song.json() = mapOf("id" to id, "name" to name, "artist" to artist, "album" to album, "platform" to platform)

    /** One line a second: the title, the artist, the album, then the title again. */
    private fun lrc(song: Song) = listOf(song.name, song.artist, song.album, song.name)
        .mapIndexed { i, text -> "[00:%02d.00]%s".format(i, text) }
        .joinToString("\n", prefix = "[ti:${song.name}]\n[ar:${song.artist}]\n")

    private fun results(call: Call, list: List<Song>) = ok(call, mapOf("results" to list.map { it.json() }))

    private fun ok(call: Call, data: Any) = call.json(200, mapOf("code" to 200, "message" to "success", "data" to data))

    private fun fail(call: Call, code: Int, message: String) = call.json(code, mapOf("code" to code, "message" to message))

    companion object {
        private val CATALOGUE = listOf(
            Triple("Morning Tone", "Sine Quartet", "First Light"),
            Triple("Evening Tone", "Sine Quartet", "First Light"),
            Triple("晴天的音", "小方波", "四季"),
            Triple("雨天的音", "小方波", "四季"),
            Triple("Low Hum", "Carrier Wave", "Frequencies")
        )
    }
}

/** Arguments: port=N (optional). */
fun main(args: Array<String>) {
    val opts = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val server = MusicApiServer(opts["port"]?.toInt() ?: 8083).apply { start() }
    println("Music API on ${server.url}")
}
