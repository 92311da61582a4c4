/*
 * Declares the account server's HTTP endpoints as Retrofit suspend functions, grouped into
 * authentication, usage stats, quota, announcements, messages and data sync. Register, login,
 * forgot-password and the two announcement calls send no token. Every other call passes the
 * caller's token as the raw Authorization header value, so any prefix the server expects must
 * already be in that string. Each path starts with a slash, so Retrofit resolves it from the host
 * root and drops any path segment of the base URL.
 */
package com.pelnotra.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * API 服务接口
 */
interface AccountApi {
    
    // ========== 认证相关 ==========
    
    @POST("/api/auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse
    
    /**
     * Login returns the same response type as register, so callers can handle both results the
     * same way.
     */
    @POST("/api/auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse
    
    @GET("/api/auth/profile")
    suspend fun getProfile(@Header("Authorization") token: String): ProfileResponse
    
    /**
     * Same path as getProfile; only the PUT verb and the request body set the two apart.
     */
    @PUT("/api/auth/profile")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body request: UpdateProfileRequest
    ): ProfileResponse
    
    @POST("/api/auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): BaseResponse
    
    @POST("/api/auth/logout")
    suspend fun logout(@Header("Authorization") token: String): BaseResponse
    
    // ========== 统计相关 ==========
    
    @POST("/api/stats/report")
    suspend fun reportStats(
        @Header("Authorization") token: String,
        @Body stats: UsageStats
    ): BaseResponse
    
    @POST("/api/stats/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") token: String,
        @Body heartbeat: HeartbeatData
    ): BaseResponse
    
    // ========== 配额相关 ==========
    
    @GET("/api/quota/info")
    suspend fun getQuotaInfo(@Header("Authorization") token: String): QuotaInfoResponse
    
    /**
     * Redeem, consume and check each post a request body rather than query parameters, and each
     * has its own response type.
     */
    @POST("/api/quota/redeem")
    suspend fun redeemCode(
        @Header("Authorization") token: String,
        @Body request: RedeemCodeRequest
    ): RedeemCodeResponse
    
    @POST("/api/quota/consume")
    suspend fun consumeQuota(
        @Header("Authorization") token: String,
        @Body request: ConsumeQuotaRequest
    ): ConsumeQuotaResponse
    
    @POST("/api/quota/check")
    suspend fun checkQuota(
        @Header("Authorization") token: String,
        @Body request: CheckQuotaRequest
    ): CheckQuotaResponse
    
    // ========== 公告相关 ==========
    
    @GET("/api/announcements")
    suspend fun getAllAnnouncements(): AnnouncementListResponse
    
    @GET("/api/announcements/latest")
    suspend fun getLatestAnnouncement(): AnnouncementResponse
    
    // ========== 留言相关 ==========
    
    @POST("/api/messages/send")
    suspend fun sendMessage(
        @Header("Authorization") token: String,
        @Body request: SendMessageRequest
    ): SendMessageApiResponse
    
    @GET("/api/messages")
    suspend fun getMessages(@Header("Authorization") token: String): MessageResponse
    
    @GET("/api/messages/unread-count")
    suspend fun getUnreadCount(@Header("Authorization") token: String): UnreadCountResponse
    
    /**
     * The messageId argument fills the {messageId} path segment, so each call targets a single
     * message.
     */
    @PUT("/api/messages/{messageId}/read")
    suspend fun markMessageAsRead(
        @Header("Authorization") token: String,
        @Path("messageId") messageId: Long
    ): BaseResponse
    
    /**
     * Backup uploads a BackupData body, while restore and status are GETs that send only the
     * token.
     */
    @POST("/api/sync/backup")
    suspend fun backupData(
        @Header("Authorization") token: String,
        @Body data: BackupData
    ): BackupResponse
    
    @GET("/api/sync/restore")
    suspend fun restoreData(@Header("Authorization") token: String): RestoreResponse
    
    @GET("/api/sync/status")
    suspend fun getSyncStatus(@Header("Authorization") token: String): SyncStatusResponse
}
