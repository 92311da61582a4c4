/*
 * Reads the active poll and sends votes through AccountClient's Retrofit instance, so the host is
 * whatever the backend setting names at call time. Each public call wraps its request in
 * runCatching. A network error, or an answer whose code is not 200, becomes a failed Result that
 * carries the exception or the server's message.
 */
package com.pelnotra.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 投票: a vote sends the indexes of the chosen options.
 */
data class Poll(
    val id: Int,
    val title: String,
    val description: String = "",
    val options: List<String>,
    val isMultipleChoice: Boolean,
    val hasVoted: Boolean
)

data class PollResponse(val code: Int, val message: String?, val data: Poll?)
data class VoteRequest(val userId: Long, val options: List<Int>)

/**
 * 投票接口, on the account server (AccountClient).
 */
object PollApi {

    /**
     * The paths begin with a slash, so Retrofit resolves them from the server root instead of
     * appending them to the base URL's path.
     */
    private interface Service {
        @GET("/api/polls/active")
        suspend fun getActivePoll(@Query("userId") userId: Long?): PollResponse

        @POST("/api/polls/{pollId}/vote")
        suspend fun vote(@Path("pollId") pollId: Int, @Body request: VoteRequest): BaseResponse
    }

    private val service = AccountClient.retrofit.create(Service::class.java)

    /** The poll running now, or null when there is none. */
    suspend fun getActivePoll(userId: Long?): Result<Poll?> = runCatching {
        val response = service.getActivePoll(userId)
        // A null message gives an Exception with no message.
        if (response.code != 200) throw Exception(response.message)
        response.data
    }

    suspend fun submitVote(pollId: Int, userId: Long, options: List<Int>): Result<String> = runCatching {
        val response = service.vote(pollId, VoteRequest(userId, options))
        if (response.code != 200) throw Exception(response.message)
        // On success the result is the server's message text.
        response.message
    }
}
