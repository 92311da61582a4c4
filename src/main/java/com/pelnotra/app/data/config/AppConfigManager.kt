/*
 * Fetches the music API base URL from a remote JSON config whose address is read from
 * AppPreferences.currentConfigUrl on each call. fetchMusicApiBaseUrl runs the blocking OkHttp
 * request on the IO dispatcher and pulls out one string field with a regex through
 * extractJsonField. It wraps every outcome in a Result instead of throwing.
 */
package com.pelnotra.app.data.config

import com.pelnotra.app.data.preferences.AppPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用配置管理器
 *
 * 从远程API获取应用配置信息
 */
class AppConfigManager {

    /**
     * Shared by every fetch; connecting and reading each give up after 10 seconds, and the
     * resulting exception is turned into a failure below.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Read on every request, so a changed preference takes effect on the next fetch.
     */
    private fun getConfigUrl(): String = AppPreferences.currentConfigUrl

    /**
     * 获取音乐API基础地址
     *
     * @return Result.success(url) 或 Result.failure(exception)
     */
    suspend fun fetchMusicApiBaseUrl(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(getConfigUrl())
                .header("Accept", "application/json")
                .build()

            // execute() blocks the calling thread, which is why the body runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                // The unsuccessful response is closed before returning, and its status code
                // becomes the message, e.g. "HTTP 404".
                response.close()
                return@withContext Result.failure(Exception("HTTP ${response.code}"))
            }

            val jsonBody = response.body?.string() ?: ""

            // 简单的JSON解析，不使用完整的JSON库
            // 期望格式: {"musicApiBaseUrl":"https://example.com","lastUpdated":"..."}
            val musicApiBaseUrl = extractJsonField(jsonBody, "musicApiBaseUrl").trim().trimEnd('/')

            Result.success(musicApiBaseUrl)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 简单的JSON字段提取
     * 从 JSON 字符串中提取指定字段的值（仅支持字符串值）
     */
    private fun extractJsonField(json: String, field: String): String {
        // 匹配 "field" : "value" 或 "field":"value" 格式
        val pattern = """"$field"\s*:\s*"([^"]*)"""".toRegex()
        val matchResult = pattern.find(json)
        // Only the first match is used; group 1 holds the characters between the quotes, and no
        // match gives "".
        return matchResult?.groupValues?.get(1) ?: ""
    }
}
