/*
 * Keeps the signed-in account and local usage counters, backed by the private preferences file
 * "account_prefs" and the remote account API. Login and register store the returned token and a
 * Gson copy of the user. restoreSession and validateSession later check that token against the
 * profile endpoint and sort the result into confirmed, rejected (a 401 wipes the token and cached
 * user) or retryable (any other failure sets the pending flag). The currentUser and isLoggedIn
 * flows mirror this state for observers. Every suspend call runs on Dispatchers.IO and reports
 * caught exceptions through its return value instead of rethrowing them.
 */
package com.pelnotra.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.pelnotra.app.data.api.AccountApi
import com.pelnotra.app.data.api.AccountClient
import com.pelnotra.app.data.api.AnnouncementListResponse
import com.pelnotra.app.data.api.AnnouncementResponse
import com.pelnotra.app.data.api.BackupData
import com.pelnotra.app.data.api.BackupInfo
import com.pelnotra.app.data.api.BaseResponse
import com.pelnotra.app.data.api.ForgotPasswordRequest
import com.pelnotra.app.data.api.HeartbeatData
import com.pelnotra.app.data.api.LocalSongBackup
import com.pelnotra.app.data.api.LoginRequest
import com.pelnotra.app.data.api.MessageResponse
import com.pelnotra.app.data.api.PlaylistBackup
import com.pelnotra.app.data.api.RegisterRequest
import com.pelnotra.app.data.api.SendMessageApiResponse
import com.pelnotra.app.data.api.SendMessageRequest
import com.pelnotra.app.data.api.SettingsBackup
import com.pelnotra.app.data.api.SongBackup
import com.pelnotra.app.data.api.SyncStatus
import com.pelnotra.app.data.api.UnreadCountResponse
import com.pelnotra.app.data.api.UsageStats
import com.pelnotra.app.data.api.UserInfo
import com.pelnotra.app.data.api.WebDavConfigBackup
import com.pelnotra.app.data.entity.Playlist
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Each construction counts as one app launch, because the init block increments the stored launch
 * count. Two instances over the same preferences therefore add two launches and keep separate
 * flows.
 */
class AccountRepository(context: Context) {
    
    /**
     * Preference keys for stored values; renaming a key orphans anything already saved under the
     * old name.
     */
    companion object {
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_CACHED_USER = "cached_user_json"
        private const val KEY_TOTAL_LISTEN_TIME = "total_listen_time"
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val KEY_SONGS_PLAYED = "songs_played"
        private const val KEY_SEARCH_COUNT = "search_count"
    }
    
    /**
     * MODE_PRIVATE keeps the file to this app; the token, the cached user JSON and the counters
     * all live here.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
    private val api: AccountApi = AccountClient.accountApi
    private val gson = Gson()

    @Volatile
    private var sessionValidationPending = false
    
    /**
     * Set together with _isLoggedIn on most paths, but getProfile updates only this flow and
     * leaves the login flag as it is.
     */
    private val _currentUser = MutableStateFlow<UserInfo?>(null)
    val currentUser: StateFlow<UserInfo?> = _currentUser.asStateFlow()
    
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()
    
    /**
     * Counter flows start from the stored values. Kotlin runs initializers and init blocks in text
     * order, so these must stay above the init block, or incrementLaunchCount would read a field
     * not yet set.
     */
    private val _totalListenTime = MutableStateFlow(getTotalListenTimeInternal())
    val totalListenTime: StateFlow<Long> = _totalListenTime.asStateFlow()
    
    private val _launchCount = MutableStateFlow(getLaunchCountInternal())
    val launchCount: StateFlow<Int> = _launchCount.asStateFlow()
    
    private val _songsPlayed = MutableStateFlow(getSongsPlayedInternal())
    val songsPlayed: StateFlow<Int> = _songsPlayed.asStateFlow()
    
    init {
        incrementLaunchCount()
    }
    
    /**
     * Returns false at once when no token is stored. When a cached user exists it is published
     * before the network call, so observers see a signed-in state even while offline.
     */
    suspend fun restoreSession(): Boolean = withContext(Dispatchers.IO) {
        val token = getToken() ?: return@withContext false
        val cachedUser = getCachedUser()

        if (cachedUser != null) {
            _currentUser.value = cachedUser
            _isLoggedIn.value = true
        }

        // Example: with a cached user and a timeout, the result is true and the pending flag is
        // set. With no cached user and the same timeout, the result is false, yet the token stays
        // stored.
        try {
            val response = api.getProfile("Bearer $token")
            val profile = response.data
            // Confirmed: the fresh profile replaces the cached copy, so later offline restores
            // show current data.
            if (response.code == 200 && profile != null) {
                saveCachedUser(profile)
                _currentUser.value = profile
                _isLoggedIn.value = true
                Log.d("AccountRepo", "Session restored for user: ${profile.username}")
                sessionValidationPending = false
                true
            } else if (response.code == 401) {
                Log.w("AccountRepo", "Session restore failed: ${response.message}")
                clearToken()
                clearCachedUser()
                _isLoggedIn.value = false
                _currentUser.value = null
                sessionValidationPending = false
                false
            } else {
                Log.w("AccountRepo", "Session restore pending: ${response.message}")
                sessionValidationPending = true
                cachedUser != null
            }
        } catch (e: HttpException) {
            if (e.code() == 401) {
                Log.w("AccountRepo", "Session restore failed: unauthorized")
                clearToken()
                clearCachedUser()
                _isLoggedIn.value = false
                _currentUser.value = null
                sessionValidationPending = false
                false
            } else {
                Log.w("AccountRepo", "Session restore pending: ${e.message}")
                sessionValidationPending = true
                cachedUser != null
            }
        } catch (e: UnknownHostException) {
            Log.w("AccountRepo", "Session restore pending: network unavailable")
            sessionValidationPending = true
            cachedUser != null
        } catch (e: SocketTimeoutException) {
            Log.w("AccountRepo", "Session restore pending: network timeout")
            sessionValidationPending = true
            cachedUser != null
        } catch (e: Exception) {
            Log.e("AccountRepo", "Session restore error: ${e.message}")
            sessionValidationPending = true
            cachedUser != null
        }
    }
    
    /**
     * Changes local state only on a 200 response with data; any failure leaves the existing token
     * and user untouched. For HTTP errors the message comes from the error body's JSON "message"
     * field when present. Otherwise a fallback with the status code is used, for example "(409)".
     */
    suspend fun register(username: String, email: String, password: String): Result<UserInfo> = withContext(Dispatchers.IO) {
        try {
            val response = api.register(RegisterRequest(username, email, password))
            val registerData = response.data
            if (response.code == 200 && registerData != null) {
                saveToken(registerData.token)
                saveCachedUser(registerData.user)
                _currentUser.value = registerData.user
                _isLoggedIn.value = true
                sessionValidationPending = false
                Result.success(registerData.user)
            } else {
                Result.failure(Exception(response.message ?: "注册失败"))
            }
        } catch (e: HttpException) {
            val code = e.code()
            val errorMsg = parseErrorMessage(e) ?: "注册失败 ($code)"
            Log.e("AccountRepo", "Register HTTP error: $code - $errorMsg")
            Result.failure(Exception(errorMsg))
        } catch (e: UnknownHostException) {
            Log.e("AccountRepo", "Register failed: 网络连接失败", e)
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: SocketTimeoutException) {
            Log.e("AccountRepo", "Register failed: 连接超时", e)
            Result.failure(Exception("连接超时，请稍后重试"))
        } catch (e: Exception) {
            Log.e("AccountRepo", "Register failed: ${e.message}", e)
            Result.failure(Exception(e.message ?: "注册失败"))
        }
    }
    
    /**
     * Same flow as register: a successful login replaces any previously stored token and cached
     * user.
     */
    suspend fun login(username: String, password: String): Result<UserInfo> = withContext(Dispatchers.IO) {
        try {
            val response = api.login(LoginRequest(username, password))
            val loginData = response.data
            if (response.code == 200 && loginData != null) {
                saveToken(loginData.token)
                saveCachedUser(loginData.user)
                _currentUser.value = loginData.user
                _isLoggedIn.value = true
                sessionValidationPending = false
                Result.success(loginData.user)
            } else {
                Result.failure(Exception(response.message ?: "登录失败"))
            }
        } catch (e: HttpException) {
            val code = e.code()
            val errorMsg = parseErrorMessage(e) ?: "登录失败 ($code)"
            Log.e("AccountRepo", "Login HTTP error: $code - $errorMsg")
            Result.failure(Exception(errorMsg))
        } catch (e: UnknownHostException) {
            Log.e("AccountRepo", "Login failed: 网络连接失败", e)
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: SocketTimeoutException) {
            Log.e("AccountRepo", "Login failed: 连接超时", e)
            Result.failure(Exception("连接超时，请稍后重试"))
        } catch (e: Exception) {
            Log.e("AccountRepo", "Login failed: ${e.message}", e)
            Result.failure(Exception(e.message ?: "登录失败"))
        }
    }
    
    /**
     * Needs no token. There is no separate timeout branch, so a SocketTimeoutException reaches the
     * generic catch and surfaces its own message.
     */
    suspend fun forgotPassword(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = api.forgotPassword(ForgotPasswordRequest(email))
            if (response.code == 200) {
                Result.success(response.message)
            } else {
                Result.failure(Exception(response.message ?: "发送失败"))
            }
        } catch (e: HttpException) {
            val code = e.code()
            val errorMsg = parseErrorMessage(e) ?: "发送失败 ($code)"
            Log.e("AccountRepo", "Forgot password HTTP error: $code - $errorMsg")
            Result.failure(Exception(errorMsg))
        } catch (e: UnknownHostException) {
            Log.e("AccountRepo", "Forgot password failed: 网络连接失败", e)
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        } catch (e: Exception) {
            Log.e("AccountRepo", "Forgot password failed: ${e.message}", e)
            Result.failure(Exception(e.message ?: "发送失败"))
        }
    }
    
    /**
     * Returns failure only when no token is stored. If the server call throws, local state is
     * cleared anyway and success is still returned, so the device always ends up signed out.
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: return@withContext Result.failure(Exception("未登录"))
            api.logout("Bearer $token")
            clearToken()
            clearCachedUser()
            _currentUser.value = null
            _isLoggedIn.value = false
            sessionValidationPending = false
            Result.success(Unit)
        } catch (e: Exception) {
            clearToken()
            clearCachedUser()
            _currentUser.value = null
            _isLoggedIn.value = false
            sessionValidationPending = false
            Result.success(Unit)
        }
    }
    
    /**
     * Unlike validateSession, a non-200 answer here leaves the token in place. Caught exceptions
     * are passed through unchanged as the failure.
     */
    suspend fun getProfile(): Result<UserInfo> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: return@withContext Result.failure(Exception("未登录"))
            val response = api.getProfile("Bearer $token")
            val profileData = response.data
            if (response.code == 200 && profileData != null) {
                saveCachedUser(profileData)
                _currentUser.value = profileData
                sessionValidationPending = false
                Result.success(profileData)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Log.e("AccountRepo", "Get profile failed: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * The settings block is built from the parameters, not read from this repository. Songs are
     * looked up by playlist.id, but the id itself is not sent.
     */
    suspend fun backupData(
        playlists: List<Playlist>,
        onlineSongs: Map<Long, List<SongBackup>>,
        localSongs: Map<Long, List<LocalSongBackup>>,
        webDavConfigs: List<WebDavConfigBackup>,
        themeMode: String,
        apiBaseUrl: String,
        onlineEnabled: Boolean,
        webDavEnabled: Boolean,
        downloadDir: String
    ): Result<BackupInfo> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: return@withContext Result.failure(Exception("未登录"))
        
            // Convert playlists to backup format
            val playlistBackups = playlists
                .map { playlist ->
                    PlaylistBackup(
                        name = playlist.name,
                        type = playlist.type.name,
                        description = playlist.description,
                        onlineSongs = onlineSongs[playlist.id] ?: emptyList(),
                        localSongs = localSongs[playlist.id] ?: emptyList()
                    )
                }
            
            val backupData = BackupData(
                playlists = playlistBackups,
                settings = SettingsBackup(
                    themeMode = themeMode,
                    apiBaseUrl = apiBaseUrl,
                    enableOnlineMusic = onlineEnabled,
                    enableWebDavIntegration = webDavEnabled,
                    downloadDir = downloadDir
                ),
                webDavConfigs = webDavConfigs
            )
            
            // Success requires both a 200 code and non-null data; a 200 with no data becomes a
            // failure carrying the server message.
            val response = api.backupData("Bearer $token", backupData)
            val backupResult = response.data
            if (response.code == 200 && backupResult != null) {
                Result.success(backupResult)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Log.e("AccountRepo", "Backup failed: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Logs only counts and presence flags, not the restored content.
     */
    suspend fun restoreData(): Result<BackupData> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: return@withContext Result.failure(Exception("未登录"))
            Log.d("AccountRepo", "Restore: 开始请求恢复数据...")
            val response = api.restoreData("Bearer $token")
            Log.d("AccountRepo", "Restore: 收到响应, code=${response.code}")
            val restoreResult = response.data
            if (response.code == 200 && restoreResult != null) {
                Log.d("AccountRepo", "Restore: 解析成功, playlists=${restoreResult.playlists?.size ?: 0}, settings=" + (restoreResult.settings != null))
                Result.success(restoreResult)
            } else {
                Log.w("AccountRepo", "Restore: 服务器返回错误, message=${response.message}")
                Result.failure(Exception(response.message))
            }
        } catch (e: OutOfMemoryError) {
            Log.e("AccountRepo", "Restore: 内存溢出! 备份数据太大", e)
            Result.failure(Exception("备份数据太大，恢复失败"))
        } catch (e: Exception) {
            Log.e("AccountRepo", "Restore failed: ${e.javaClass.simpleName}: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Read-only query that does not touch the session or the cached state.
     */
    suspend fun getSyncStatus(): Result<SyncStatus> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: return@withContext Result.failure(Exception("未登录"))
            val response = api.getSyncStatus("Bearer $token")
            val statusData = response.data
            if (response.code == 200 && statusData != null) {
                Result.success(statusData)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Log.e("AccountRepo", "Get sync status failed: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Without a token nothing is sent and success is returned, so signed-out users report no stats
     * silently.
     */
    suspend fun reportStats(appVersion: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: return@withContext Result.success(Unit)
            
            // The three flow counters come from memory, while the search count is read from
            // preferences because it has no flow. The device model string joins MANUFACTURER and
            // MODEL with a space.
            val stats = UsageStats(
                appVersion = appVersion,
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                osVersion = "Android ${Build.VERSION.RELEASE}",
                totalListenTime = _totalListenTime.value,
                launchCount = _launchCount.value,
                songsPlayed = _songsPlayed.value,
                searchCount = getSearchCount()
            )
            
            val response = api.reportStats("Bearer $token", stats)
            if (response.code == 200) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Log.e("AccountRepo", "Report stats failed: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Always returns success, whether the token is missing, the server errors or an exception is
     * thrown. Callers cannot tell if a heartbeat was delivered.
     */
    suspend fun sendHeartbeat(
        isPlaying: Boolean,
        currentSong: String,
        platform: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = getToken() ?: return@withContext Result.success(Unit)
            
            // ipAddress may be null when no non-loopback IPv4 address is found.
            val heartbeat = HeartbeatData(
                isPlaying = isPlaying,
                currentSong = currentSong,
                platform = platform,
                ipAddress = getLocalIpAddress()
            )
            
            api.heartbeat("Bearer $token", heartbeat)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.success(Unit)
        }
    }
    
    /**
     * The in-memory flow updates at once, while apply() writes the new total to disk
     * asynchronously. Example: 60000 stored plus 30000 gives 90000 in both places.
     */
    fun addListenTime(milliseconds: Long) {
        val newTotal = _totalListenTime.value + milliseconds
        _totalListenTime.value = newTotal
        prefs.edit().putLong(KEY_TOTAL_LISTEN_TIME, newTotal).apply()
    }
    
    fun incrementSongsPlayed() {
        val newCount = _songsPlayed.value + 1
        _songsPlayed.value = newCount
        prefs.edit().putInt(KEY_SONGS_PLAYED, newCount).apply()
    }
    
    /**
     * Has no flow, so the current value is read from preferences on each call.
     */
    fun incrementSearchCount() {
        val current = getSearchCount()
        prefs.edit().putInt(KEY_SEARCH_COUNT, current + 1).apply()
    }
    
    /**
     * Private; called only from init.
     */
    private fun incrementLaunchCount() {
        val newCount = _launchCount.value + 1
        _launchCount.value = newCount
        prefs.edit().putInt(KEY_LAUNCH_COUNT, newCount).apply()
    }
    
    /**
     * Needs no token. Any exception is mapped to a code-500 response with null data, so callers
     * check the code instead of catching.
     */
    suspend fun getLatestAnnouncement(): AnnouncementResponse = withContext(Dispatchers.IO) {
        try {
            api.getLatestAnnouncement()
        } catch (e: Exception) {
            Log.e("AccountRepository", "Failed to fetch latest announcement: ${e.message}")
            AnnouncementResponse(500, e.message, null)
        }
    }
    
    suspend fun getAllAnnouncements(): AnnouncementListResponse = withContext(Dispatchers.IO) {
        try {
            api.getAllAnnouncements()
        } catch (e: Exception) {
            Log.e("AccountRepository", "Failed to fetch all announcements: ${e.message}")
            AnnouncementListResponse(500, e.message, null)
        }
    }
    
    /**
     * Without a token it answers with a locally built 401 response and makes no request. The log
     * records only whether a token exists, never its value.
     */
    suspend fun getMessages(): MessageResponse = withContext(Dispatchers.IO) {
        val token = getToken()
        Log.d("AccountRepository", "getMessages: token=${if (token != null) "exists" else "null"}")
        if (token == null) {
            return@withContext MessageResponse(401, "未登录", null)
        }
        try {
            val response = api.getMessages("Bearer $token")
            Log.d("AccountRepository", "getMessages response: code=${response.code}")
            response
        } catch (e: Exception) {
            Log.e("AccountRepository", "Failed to fetch messages: ${e.message}", e)
            MessageResponse(500, e.message, null)
        }
    }
    
    /**
     * Same pattern as getMessages: a missing token gives a local 401, and an exception gives 500
     * with the exception message.
     */
    suspend fun sendMessage(content: String): SendMessageApiResponse = withContext(Dispatchers.IO) {
        val token = getToken()
        if (token == null) {
            return@withContext SendMessageApiResponse(401, "未登录", null)
        }
        try {
            api.sendMessage("Bearer $token", SendMessageRequest(content))
        } catch (e: Exception) {
            Log.e("AccountRepository", "Failed to send message: ${e.message}")
            SendMessageApiResponse(500, e.message, null)
        }
    }
    
    /**
     * Uses a fallback text when the exception has no message.
     */
    suspend fun markMessageAsRead(messageId: Long): BaseResponse = withContext(Dispatchers.IO) {
        val token = getToken()
        if (token == null) {
            return@withContext BaseResponse(401, "未登录")
        }
        try {
            api.markMessageAsRead("Bearer $token", messageId)
        } catch (e: Exception) {
            Log.e("AccountRepository", "Failed to mark message as read: ${e.message}")
            BaseResponse(500, e.message ?: "未知错误")
        }
    }
    
    /**
     * Same 401/500 mapping as the other message calls.
     */
    suspend fun getUnreadCount(): UnreadCountResponse = withContext(Dispatchers.IO) {
        val token = getToken()
        if (token == null) {
            return@withContext UnreadCountResponse(401, "未登录", null)
        }
        try {
            api.getUnreadCount("Bearer $token")
        } catch (e: Exception) {
            Log.e("AccountRepository", "Failed to fetch unread count: ${e.message}")
            UnreadCountResponse(500, e.message, null)
        }
    }
    
    /**
     * Null before login and after logout or any 401 outcome; every authenticated call checks it
     * first.
     */
    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun isSessionValidationPending(): Boolean = sessionValidationPending

    /**
     * Uses the same classification as restoreSession, but publishes no cached user beforehand and
     * reports an enum. A missing token gives Invalid without any network call.
     */
    suspend fun validateSession(): SessionValidationResult = withContext(Dispatchers.IO) {
        val token = getToken() ?: return@withContext SessionValidationResult.Invalid
        try {
            val response = api.getProfile("Bearer $token")
            val profileData = response.data
            if (response.code == 200 && profileData != null) {
                saveCachedUser(profileData)
                _currentUser.value = profileData
                _isLoggedIn.value = true
                sessionValidationPending = false
                SessionValidationResult.Valid
            } else if (response.code == 401) {
                clearToken()
                clearCachedUser()
                _currentUser.value = null
                _isLoggedIn.value = false
                sessionValidationPending = false
                SessionValidationResult.Invalid
            } else {
                sessionValidationPending = true
                SessionValidationResult.Retryable
            }
        } catch (e: HttpException) {
            if (e.code() == 401) {
                clearToken()
                clearCachedUser()
                _currentUser.value = null
                _isLoggedIn.value = false
                sessionValidationPending = false
                SessionValidationResult.Invalid
            } else {
                sessionValidationPending = true
                SessionValidationResult.Retryable
            }
        } catch (e: UnknownHostException) {
            sessionValidationPending = true
            SessionValidationResult.Retryable
        } catch (e: SocketTimeoutException) {
            sessionValidationPending = true
            SessionValidationResult.Retryable
        } catch (e: Exception) {
            sessionValidationPending = true
            SessionValidationResult.Retryable
        }
    }
    
    /**
     * Valid means the profile was fetched and stored. Invalid means no token or a 401, which also
     * clears the session. Retryable means any other failure, which sets the pending flag and keeps
     * the token.
     */
    enum class SessionValidationResult {
        Valid,
        Invalid,
        Retryable
    }

    /**
     * apply() commits asynchronously; a getToken() right after still returns the new value,
     * because the in-memory preferences update at once.
     */
    private fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }
    
    private fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    /**
     * Stored as a Gson JSON string; getCachedUser reads it back with the same Gson instance.
     */
    private fun saveCachedUser(user: UserInfo) {
        prefs.edit().putString(KEY_CACHED_USER, gson.toJson(user)).apply()
    }

    /**
     * JSON that Gson cannot parse gives null with a warning, so restoreSession treats it as having
     * no cached user.
     */
    private fun getCachedUser(): UserInfo? {
        val json = prefs.getString(KEY_CACHED_USER, null) ?: return null
        return try {
            gson.fromJson(json, UserInfo::class.java)
        } catch (e: Exception) {
            Log.w("AccountRepo", "Failed to parse cached user: ${e.message}")
            null
        }
    }

    private fun clearCachedUser() {
        prefs.edit().remove(KEY_CACHED_USER).apply()
    }
    
    /**
     * These getters default to 0 when nothing is stored yet, for example on first launch.
     */
    private fun getTotalListenTimeInternal(): Long {
        return prefs.getLong(KEY_TOTAL_LISTEN_TIME, 0)
    }
    
    private fun getLaunchCountInternal(): Int {
        return prefs.getInt(KEY_LAUNCH_COUNT, 0)
    }
    
    private fun getSongsPlayedInternal(): Int {
        return prefs.getInt(KEY_SONGS_PLAYED, 0)
    }
    
    private fun getSearchCount(): Int {
        return prefs.getInt(KEY_SEARCH_COUNT, 0)
    }
    
    // First non-loopback IPv4 address of any network interface
    private fun getLocalIpAddress(): String? {
        // Returns null when the interface list is null, when no address matches, or when
        // enumeration throws. The match follows the system's enumeration order.
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.flatMap { it.inetAddresses.toList() }
                ?.firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Reads the error body, parses it as JSON and takes its "message" field. A missing field
     * yields null through the null fallback, and a non-JSON body throws into the catch, which also
     * yields null. Reading the body consumes it, so a second call on the same exception finds
     * nothing.
     */
    private fun parseErrorMessage(e: HttpException): String? {
        return try {
            val errorBody = e.response()?.errorBody()?.string()
            if (errorBody != null) {
                val json = JSONObject(errorBody)
                json.optString("message", null)
            } else null
        } catch (ex: Exception) {
            Log.e("AccountRepo", "Failed to parse error body: ${ex.message}")
            null
        }
    }
}
