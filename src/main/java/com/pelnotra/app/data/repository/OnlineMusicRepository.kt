/*
 * Wraps the remote music API in suspend functions that switch to the IO dispatcher and report
 * every outcome as a Kotlin Result instead of throwing. Each suspend function first asks ApiClient
 * for the API; when none is available it fails at once with a fixed message and makes no request.
 * The JSON calls accept a response only when code is 200 and data is present, then map the remote
 * items into OnlineSong, filling missing album or artist with defaults and taking the platform
 * from the item, the response or the request. Exceptions inside each request block become
 * failures. Lyrics arrive as raw LRC text and are parsed into time-sorted lines.
 */
package com.pelnotra.app.data.repository

import android.util.Log
import com.pelnotra.app.data.api.ApiClient
import com.pelnotra.app.data.api.TuneHubApi
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.MusicPlatform
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.api.TopListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnlineMusicRepository {
    
    /**
     * Looked up on every call rather than kept in a field, so the repository holds no client of
     * its own between requests.
     */
    private fun getApi(): TuneHubApi? = ApiClient.getTuneHubApi()

    fun isApiConfigured(): Boolean = ApiClient.isApiConfigured()

    /**
     * hasMore is only an estimate drawn from the page size, not a count reported by the server.
     */
    data class SearchResult(
        val songs: List<OnlineSong>,
        val page: Int,
        val limit: Int,
        val hasMore: Boolean
    )

    /**
     * Unlike the other calls, this one logs the request, the response code and the parsed count.
     */
    suspend fun search(keyword: String, platform: MusicPlatform, limit: Int = 30, page: Int = 1): Result<SearchResult> = withContext(Dispatchers.IO) {
        val currentApi = getApi() ?: return@withContext Result.failure(Exception(API_NOT_CONFIGURED_MSG))

        try {
            Log.d("OnlineMusicRepo", "Searching: platform=${platform.id}, keyword=$keyword, limit=$limit, page=$page")
            val response = currentApi.search(platform.id, keyword = keyword, limit = limit, page = page)
            Log.d("OnlineMusicRepo", "Response: code=${response.code}, message=${response.message}, results=${response.data?.results?.size ?: 0}")
            if (response.code == 200 && response.data != null) {
                // An item without its own platform is tagged with the platform that was searched.
                val songs = response.data.results.map { result ->
                    OnlineSong(
                        id = result.id,
                        name = result.name,
                        artist = result.artist,
                        album = result.album ?: "",
                        platform = result.platform ?: platform.id
                    )
                }
                Log.d("OnlineMusicRepo", "Parsed ${songs.size} songs, page=$page")
                // With limit 30, a page of 30 songs gives hasMore true and a page of 12 gives
                // false; when the total is an exact multiple of limit, the caller fetches one more
                // page that comes back short or empty.
                val hasMore = songs.size >= limit
                Result.success(SearchResult(songs, page, limit, hasMore))
            } else {
                Log.e("OnlineMusicRepo", "Search failed: ${response.message}")
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Log.e("OnlineMusicRepo", "Search error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Searches without platform or paging, and any result lacking a platform is tagged netease.
     */
    suspend fun aggregateSearch(keyword: String): Result<List<OnlineSong>> = withContext(Dispatchers.IO) {
        val currentApi = getApi() ?: return@withContext Result.failure(Exception(API_NOT_CONFIGURED_MSG))

        try {
            val response = currentApi.aggregateSearch(keyword = keyword)
            if (response.code == 200 && response.data != null) {
                val songs = response.data.results.map { result ->
                    OnlineSong(
                        id = result.id,
                        name = result.name,
                        artist = result.artist,
                        album = result.album ?: "",
                        platform = result.platform ?: "netease"
                    )
                }
                Result.success(songs)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Returned as the failure message whenever getApi yields null.
         */
        private const val API_NOT_CONFIGURED_MSG = "请先在设置中配置音源 API 地址"
    }
    
    /**
     * Both shapes of the response are flattened into one list: top-level entries come first, then
     * the entries of each category in order, with every entry normalized.
     */
    suspend fun getTopLists(platform: MusicPlatform): Result<List<TopListItem>> = withContext(Dispatchers.IO) {
        val currentApi = getApi() ?: return@withContext Result.failure(Exception(API_NOT_CONFIGURED_MSG))
        try {
            val response = currentApi.getTopLists(platform = platform.id)
            if (response.code == 200 && response.data != null) {
                val topLists = mutableListOf<TopListItem>()
                
                response.data.list?.let { list ->
                    topLists.addAll(list.map { it.normalized() })
                }

                // Entries inside a category are stamped with that category's name, overriding any
                // category they carried.
                response.data.categories?.forEach { category ->
                    category.list?.let { list ->
                        topLists.addAll(list.map { it.normalized(category.name) })
                    }
                }
                
                // A 200 response that holds no entries at all is still reported as a failure.
                if (topLists.isNotEmpty()) {
                    Result.success(topLists)
                } else {
                    Result.failure(Exception("获取排行榜失败"))
                }
            } else {
                Result.failure(Exception("获取排行榜失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * The platform comes from the response's source when present, so songs may be tagged
     * differently from the requested platform.
     */
    suspend fun getTopListSongs(platform: MusicPlatform, topListId: String): Result<List<OnlineSong>> = withContext(Dispatchers.IO) {
        val currentApi = getApi() ?: return@withContext Result.failure(Exception(API_NOT_CONFIGURED_MSG))
        try {
            val response = currentApi.getTopListSongs(platform = platform.id, id = topListId)
            if (response.code == 200 && response.data != null) {
                val songs = response.data.list.map { item ->
                    OnlineSong(
                        id = item.id,
                        name = item.name,
                        artist = item.artist ?: "未知艺术家",
                        album = item.album ?: "",
                        platform = response.data.source ?: platform.id,
                        picUrl = item.cover ?: ""
                    )
                }
                Result.success(songs)
            } else {
                Result.failure(Exception("获取排行榜歌曲失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * The body is read as plain text and parsed directly; no status code is checked, so whatever
     * text comes back goes to parseLrc.
     */
    suspend fun getLyrics(song: OnlineSong): Result<List<LyricLine>> = withContext(Dispatchers.IO) {
        val currentApi = getApi() ?: return@withContext Result.failure(Exception(API_NOT_CONFIGURED_MSG))
        try {
            val response = currentApi.getLyrics(platform = song.platform, id = song.id)
            val lrcText = response.string()
            val lyrics = parseLrc(lrcText)
            Result.success(lyrics)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Lines that do not start with a minutes:seconds.fraction tag, such as metadata tags, are
     * skipped, as are timed lines with blank text.
     */
    private fun parseLrc(lrcText: String): List<LyricLine> {
        val lyrics = mutableListOf<LyricLine>()
        val lrcPattern = Regex("\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})](.*)")
        
        lrcText.lines().forEach { line ->
            val match = lrcPattern.find(line)
            if (match != null) {
                // For "[01:23.45]Hi" the time is 60000 + 23000 + 450 = 83450 ms; with
                // "[01:23.456]" the fraction is taken as milliseconds, giving 83456.
                val (minutes, seconds, fraction, text) = match.destructured
                // A two-digit fraction is in hundredths of a second
                val timeMs = minutes.toLong() * 60 * 1000 + 
                             seconds.toLong() * 1000 + 
                             (if (fraction.length == 2) fraction.toLong() * 10 else fraction.toLong())
                if (text.isNotBlank()) {
                    lyrics.add(LyricLine(timeMs = timeMs, text = text.trim()))
                }
            }
        }
        
        // The file may list lines out of order, so they are sorted by time; sortedBy is stable, so
        // lines sharing a timestamp keep their file order.
        return lyrics.sortedBy { it.timeMs }
    }
    
    // Prefers a non-blank sourceId as id and falls back to pub for the update frequency
    private fun TopListItem.normalized(categoryName: String? = null): TopListItem {
        // A blank sourceId counts as absent: " " keeps the original id, while "abc" replaces it.
        val resolvedId = sourceId?.takeIf { it.isNotBlank() } ?: id
        val resolvedFrequency = updateFrequency
            ?.takeIf { it.isNotBlank() }
            ?: pub?.takeIf { it.isNotBlank() }
        return copy(
            id = resolvedId,
            updateFrequency = resolvedFrequency,
            category = categoryName ?: category
        )
    }

    /**
     * Returns the playlist name, or a placeholder when info is missing, paired with its songs;
     * every song is tagged with the requested platform, whatever the response says.
     */
    suspend fun importPlaylist(platform: MusicPlatform, playlistId: String): Result<Pair<String, List<OnlineSong>>> = withContext(Dispatchers.IO) {
        val currentApi = getApi() ?: return@withContext Result.failure(Exception(API_NOT_CONFIGURED_MSG))
        try {
            val response = currentApi.getPlaylistDetail(platform = platform.id, id = playlistId)
            if (response.code == 200 && response.data != null) {
                val playlistName = response.data.info?.name ?: "导入的歌单"
                val songs = response.data.list.map { item ->
                    OnlineSong(
                        id = item.id,
                        name = item.name,
                        artist = item.artist ?: "未知艺术家",
                        album = item.album ?: "",
                        platform = platform.id
                    )
                }
                Result.success(Pair(playlistName, songs))
            } else {
                Result.failure(Exception("获取歌单失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
