/*
 * Exercises OnlineMusicRepository through the shared ApiClient against a local MusicApiServer.
 * ApiClient's base URL is global state, so each test sets it before calling the repository, and
 * @After clears it so no URL reaches the next test. One test covers paging and cross-platform
 * search. The other covers top lists, the play-count ranking of the hot list, lyrics and playlist
 * import.
 */
package com.pelnotra.app.data.remote

import com.pelnotra.app.data.api.ApiClient
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.repository.OnlineMusicRepository
import com.pelnotra.stubs.MusicApiServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OnlineMusicRepository through ApiClient against the music API stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class OnlineMusicRepositoryTest {
    private val server = MusicApiServer().apply { start() }
    private val repository = OnlineMusicRepository()

    @After fun stop() {
        server.stop()
        ApiClient.updateBaseUrl("")
    }

    @Test fun searchAndAggregateSearch() = runBlocking {
        ApiClient.updateBaseUrl("")
        // With the URL cleared, search must come back as a failed Result rather than throw.
        assertTrue(repository.search("Tone", MusicPlatform.KUWO).isFailure)
        ApiClient.updateBaseUrl(server.url + "/")

        val first = repository.search("tone", MusicPlatform.KUWO, limit = 1).getOrThrow()
        assertEquals(listOf("kuwo"), first.songs.map { it.platform })
        // With limit = 1 a single song comes back, and hasMore reports that further matches exist.
        assertTrue(first.hasMore)
        val page2 = repository.search("tone", MusicPlatform.KUWO, limit = 1, page = 2).getOrThrow()
        // Page 2 with the same limit must give a different song, so paging moves through the
        // results instead of repeating page 1.
        assertTrue(page2.songs.single().id != first.songs.single().id)

        val all = repository.aggregateSearch("小方波").getOrThrow()
        // aggregateSearch merges results from all three platforms, and every merged song must
        // match the queried artist.
        assertEquals(setOf("netease", "kuwo", "qq"), all.map { it.platform }.toSet())
        assertTrue(all.all { it.artist == "小方波" })
    }

    @Test fun topListsSongsLyricsAndPlaylist() = runBlocking {
        // Here the base URL has no trailing slash, unlike the first test, so both forms of the URL
        // are used.
        ApiClient.updateBaseUrl(server.url)
        val lists = repository.getTopLists(MusicPlatform.QQ).getOrThrow()
        // QQ returns two lists: the first has no category, and the second is the hot list used
        // below.
        assertEquals(listOf(null, "热门"), lists.map { it.category })
        assertEquals("每天更新", lists.first().updateFrequency)

        // The hot list ranks by plays of the audio URL the player fetches.
        val played = server.songs.last { it.platform == "qq" }
        // One direct fetch of the song's url endpoint, with the query shape the player uses, is
        // the play that should lift it to the top. The response must also be served as audio/wav.
        OkHttpClient().newCall(Request.Builder().url("${server.url}/api/?source=qq&id=${played.id}&type=url&br=320k").build())
            .execute().use { assertEquals("audio/wav", it.header("Content-Type")) }
        val hot = repository.getTopListSongs(MusicPlatform.QQ, lists[1].id).getOrThrow()
        assertEquals(played.name, hot.first().name)
        // Cover URLs point back at the API, with type=pic as the last query parameter.
        assertTrue(hot.first().picUrl.endsWith("type=pic"))

        val lyrics = repository.getLyrics(hot.first()).getOrThrow()
        // Lyrics are parsed into timed lines one second apart, and the second line holds the
        // song's artist.
        assertEquals(listOf(0L, 1000L, 2000L, 3000L), lyrics.map { it.timeMs })
        assertEquals(played.artist, lyrics[1].text)

        val (name, songs) = repository.importPlaylist(MusicPlatform.NETEASE, "四季").getOrThrow()
        // importPlaylist returns the playlist name and its songs as a pair.
        assertEquals("四季" to 2, name to songs.size)
        // An unknown playlist name gives a failed Result.
        assertTrue(repository.importPlaylist(MusicPlatform.NETEASE, "nothing").isFailure)
    }
}
