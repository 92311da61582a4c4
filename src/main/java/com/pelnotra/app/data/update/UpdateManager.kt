/*
 * Checks the account server for a newer app release and remembers a release the user chose to
 * skip. checkForUpdate fetches the update endpoint on the IO dispatcher, turns HTTP errors, bad
 * envelopes and exceptions into Error, and offers a release only when its versionCode is above the
 * installed code and its name differs from the one ignoreVersion stored in SharedPreferences. The
 * server address is read from AppPreferences on every check.
 */
package com.pelnotra.app.data.update

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.google.gson.Gson
import com.pelnotra.app.data.preferences.AppPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A release the update endpoint offers.
 */
data class VersionInfo(
    val versionName: String,
    val versionCode: Long = 0,
    val downloadUrl: String = "",
    val changelog: String = "",
    val forceUpdate: Boolean = false
)

/**
 * Every outcome of a check; failures come back as Error instead of exceptions.
 */
sealed class UpdateCheckResult {
    data class UpdateAvailable(val versionInfo: VersionInfo) : UpdateCheckResult()
    data class NoUpdate(val currentVersion: String) : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}

/**
 * 更新管理器
 * Asks the account server's update endpoint (GET /api/update/latest, answering
 * {code, message, data: {versionName, versionCode, downloadUrl, changelog, forceUpdate}}) for the
 * latest release and compares its versionCode with the installed one. A version the user ignored is not
 * offered again.
 */
class UpdateManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Read once at construction from the package manager; NoUpdate reports this value.
     */
    private val _currentVersion = MutableStateFlow(getCurrentVersion().first)
    val currentVersion: StateFlow<String> = _currentVersion.asStateFlow()

    /** The installed version name and version code. */
    fun getCurrentVersion(): Pair<String, Long> {
        val info: PackageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // longVersionCode exists from Android P (API 28) on; older devices only offer the int
        // versionCode.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return (info.versionName ?: "") to code
    }

    suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(serverUrl() + UPDATE_PATH).build()
            // use closes the response even when the block returns early with an Error.
            val body = client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // An error body may still carry the JSON envelope, and its message is
                    // preferred; a 503 with a non-JSON page gives HTTP 503.
                    val message = runCatching { Gson().fromJson(text, VersionResponse::class.java)?.message }.getOrNull()
                    return@withContext UpdateCheckResult.Error(message ?: "HTTP ${response.code}")
                }
                text
            }
            val answer = Gson().fromJson(body, VersionResponse::class.java)
            val latest = answer?.data
            when {
                // A successful HTTP reply still fails when the envelope's code is not 200; an
                // empty body parses to null and gives the empty-response error.
                answer == null || answer.code != 200 ->
                    UpdateCheckResult.Error(answer?.message ?: "Empty update response")
                // data is null while the server has no release to offer.
                latest != null && latest.versionCode > getCurrentVersion().second &&
                    latest.versionName != ignoredVersion() ->
                    UpdateCheckResult.UpdateAvailable(latest)
                else -> UpdateCheckResult.NoUpdate(_currentVersion.value)
            }
        } catch (e: Exception) {
            // Network failures and malformed JSON both end here; with no message, the exception's
            // class name is used.
            UpdateCheckResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Remembers [versionInfo] so that checkForUpdate no longer offers it. */
    fun ignoreVersion(versionInfo: VersionInfo) {
        // Only one name is remembered, and it is matched by versionName, so a later release with a
        // new name is offered again.
        prefs.edit().putString(KEY_IGNORED_VERSION, versionInfo.versionName).apply()
    }

    private fun ignoredVersion(): String? = prefs.getString(KEY_IGNORED_VERSION, null)

    /**
     * Trailing slashes are trimmed so joining UPDATE_PATH gives no double slash.
     */
    private fun serverUrl(): String = AppPreferences.currentBackendServerUrl.trimEnd('/')

    /**
     * Envelope shape read from both successful and error replies.
     */
    private data class VersionResponse(val code: Int, val message: String?, val data: VersionInfo?)

    companion object {
        private const val PREFS_NAME = "update_prefs"
        private const val KEY_IGNORED_VERSION = "ignored_version"
        const val UPDATE_PATH = "/api/update/latest"
    }
}
