/*
 * Declares the music API's Retrofit calls and the Gson shapes of their answers. All six calls go
 * to the same api/ path and differ only in their query parameters. Each call fixes type through a
 * default, so callers normally pass just the platform and the keyword or id.
 */
package com.pelnotra.app.data.api

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 音源 API 接口 (base URL: ApiClient / AppPreferences.apiBaseUrl)
 * Every call goes to `api/` with the platform as `source` and the kind of answer as `type`, like the
 * play and cover URLs that OnlineSong builds.
 */
interface TuneHubApi {

    /**
     * Unless the caller says otherwise, 30 results are asked for on page 1.
     */
    @GET("api/")
    suspend fun search(
        @Query("source") platform: String,
        @Query("keyword") keyword: String,
        @Query("limit") limit: Int = 30,
        @Query("page") page: Int = 1,
        @Query("type") type: String = "search"
    ): SearchResponse

    /**
     * No source is sent here, so the platform of each result can only come from that item's own
     * platform field.
     */
    @GET("api/")
    suspend fun aggregateSearch(
        @Query("keyword") keyword: String,
        @Query("type") type: String = "aggregateSearch"
    ): SearchResponse

    @GET("api/")
    suspend fun getTopLists(
        @Query("source") platform: String,
        @Query("type") type: String = "toplists"
    ): TopListsResponse

    @GET("api/")
    suspend fun getTopListSongs(
        @Query("source") platform: String,
        @Query("id") id: String,
        @Query("type") type: String = "toplist"
    ): TopListSongsResponse

    /**
     * Lyrics come back as a raw ResponseBody that Gson does not parse; the caller reads the text
     * and has to close the body.
     */
    @GET("api/")
    suspend fun getLyrics(
        @Query("source") platform: String,
        @Query("id") id: String,
        @Query("type") type: String = "lrc"
    ): ResponseBody

    @GET("api/")
    suspend fun getPlaylistDetail(
        @Query("source") platform: String,
        @Query("id") id: String,
        @Query("type") type: String = "playlist"
    ): PlaylistDetailResponse
}

data class SearchResponse(val code: Int, val message: String?, val data: SearchData?)
data class SearchData(val results: List<SearchResultItem>)
data class SearchResultItem(val id: String, val name: String, val artist: String, val album: String?, val platform: String?)

data class TopListsResponse(val code: Int, val message: String?, val data: TopListsData?)
/**
 * A platform may answer with a flat list, with categories or with both, and either one may be
 * null.
 */
data class TopListsData(val list: List<TopListItem>?, val categories: List<TopListCategory>?)
data class TopListCategory(val name: String?, val list: List<TopListItem>?)

data class TopListSongsResponse(val code: Int, val message: String?, val data: TopListSongsData?)
data class TopListSongsData(val list: List<TopListSongItem>, val source: String?)
data class TopListSongItem(val id: String, val name: String, val artist: String?, val album: String?, val cover: String?)

data class PlaylistDetailResponse(val code: Int, val message: String?, val data: PlaylistDetailData?)
data class PlaylistDetailData(val info: PlaylistInfo?, val list: List<PlaylistSongItem>)
data class PlaylistInfo(val name: String?)
data class PlaylistSongItem(val id: String, val name: String, val artist: String?, val album: String?)
