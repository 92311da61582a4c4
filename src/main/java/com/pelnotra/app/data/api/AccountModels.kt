/*
 * Describes the JSON bodies exchanged with the account server, which Gson reads and writes through
 * AccountApi. Each Response class carries code and message next to a payload in data, which may be
 * null. The Request classes are request bodies, and the rest are payload types for login,
 * announcements, messages, backups and the download quota.
 */
package com.pelnotra.app.data.api

// 账号服务器的请求与响应。Every response is {code (200 = ok), message, data}.

data class BaseResponse(val code: Int, val message: String)

data class AuthData(val token: String, val user: UserInfo)
data class AuthResponse(val code: Int, val message: String?, val data: AuthData?)
data class ProfileResponse(val code: Int, val message: String?, val data: UserInfo?)

data class AnnouncementResponse(val code: Int, val message: String?, val data: Announcement?)
data class AnnouncementListResponse(val code: Int, val message: String?, val data: List<Announcement>?)

data class MessageData(val inbox: List<Message>?, val outbox: List<Message>?, val unreadCount: Int)
data class MessageResponse(val code: Int, val message: String?, val data: MessageData?)
data class SendMessageApiResponse(val code: Int, val message: String?, val data: Any?)
/**
 * Here the payload is just the unread count.
 */
data class UnreadCountResponse(val code: Int, val message: String?, val data: Int?)

data class BackupResponse(val code: Int, val message: String?, val data: BackupInfo?)
data class RestoreResponse(val code: Int, val message: String?, val data: BackupData?)
data class SyncStatusResponse(val code: Int, val message: String?, val data: SyncStatus?)

/**
 * QuotaManager turns a null data into a failure that carries message, or a fixed text when message
 * is null as well.
 */
data class QuotaInfoResponse(val code: Int, val message: String?, val data: QuotaInfo?)
data class RedeemCodeResponse(val code: Int, val message: String?, val data: QuotaInfo?)
data class ConsumeQuotaResponse(val code: Int, val message: String?, val data: QuotaInfo?)
/**
 * Only data matters here: QuotaManager fails the check when data is null or allowed is false,
 * whatever code says.
 */
data class CheckQuotaResponse(val code: Int, val message: String?, val data: QuotaCheck?)

data class RegisterRequest(val username: String, val email: String, val password: String)
data class LoginRequest(val username: String, val password: String)
data class ForgotPasswordRequest(val email: String)
data class UpdateProfileRequest(val email: String)
data class SendMessageRequest(val content: String)
data class RedeemCodeRequest(val code: String)
/**
 * count is a number of downloads; DownloadManager sends 1 for each file, checked before the
 * transfer and consumed after it.
 */
data class ConsumeQuotaRequest(val count: Int)
data class CheckQuotaRequest(val count: Int)

data class UsageStats(
    val appVersion: String,
    val deviceModel: String,
    val osVersion: String,
    val totalListenTime: Long,
    val launchCount: Int,
    val songsPlayed: Int,
    val searchCount: Int
)

data class HeartbeatData(val isPlaying: Boolean, val currentSong: String, val platform: String, val ipAddress: String?)

data class UserInfo(val id: Long, val username: String, val email: String = "", val createdAt: Long = 0)

data class Announcement(val id: Long, val title: String, val content: String = "", val createdAt: Long = 0)

/** A message to the user (inbox) or from the user (outbox); isRead is 0 or 1. */
data class Message(val id: Long, val sender: String = "", val content: String, val isRead: Int = 0, val createdAt: Long = 0)

/**
 * A SyncStatus built from its defaults reads as no backup: hasBackup false, with timestamp,
 * playlistCount and size all 0.
 */
data class SyncStatus(val hasBackup: Boolean = false, val timestamp: Long = 0, val playlistCount: Int = 0, val size: Long = 0)

data class BackupInfo(val timestamp: Long, val playlistCount: Int, val size: Long)

/** 下载额度: a daily free count plus redeemed extra. */
data class QuotaInfo(val dailyFree: Int, val extra: Int, val usedToday: Int, val remaining: Int)
/**
 * allowed is the only field that the download path reads.
 */
data class QuotaCheck(val allowed: Boolean, val remaining: Int)
