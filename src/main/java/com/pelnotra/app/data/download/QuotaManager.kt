package com.pelnotra.app.data.download

import android.content.Context
import com.pelnotra.app.data.api.AccountApi
import com.pelnotra.app.data.api.AccountClient
import com.pelnotra.app.data.api.CheckQuotaRequest
import com.pelnotra.app.data.api.ConsumeQuotaRequest
import com.pelnotra.app.data.api.QuotaInfo
import com.pelnotra.app.data.api.RedeemCodeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

/**
 * 下载配额
 * The account's download quota from the account server (a daily free count plus extra). The last
 * answer is cached for display; whether a download may run is always asked of the server, and
 * without a login no download is allowed.
 */
class QuotaManager(context: Context) {
    // AccountRepository keeps the login token in this file.
    private val accountPrefs = context.getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val api: AccountApi = AccountClient.accountApi

    /** The last quota the server gave, or all zero before the first answer. */
    fun getCachedOrDefaultQuotaInfo(): QuotaInfo = QuotaInfo(
        dailyFree = prefs.getInt(KEY_DAILY_FREE, 0),
        extra = prefs.getInt(KEY_EXTRA, 0),
        usedToday = prefs.getInt(KEY_USED_TODAY, 0),
        remaining = prefs.getInt(KEY_REMAINING, 0)
    )

    suspend fun refreshQuotaInfo(): Result<QuotaInfo> = call { token ->
        val response = api.getQuotaInfo(token)
        val info = response.data ?: throw Exception(response.message ?: "获取配额失败")
        info.also { cache(it) }
    }

    /** Succeeds only when the server allows [count] more downloads now. */
    suspend fun checkQuota(count: Int): Result<Unit> = call { token ->
        val check = api.checkQuota(token, CheckQuotaRequest(count)).data
        if (check == null || !check.allowed) throw Exception("今日下载额度不足")
    }

    /** Counts [count] finished downloads against the quota. */
    suspend fun consumeQuota(count: Int): Result<QuotaInfo> = call { token ->
        val response = api.consumeQuota(token, ConsumeQuotaRequest(count))
        val info = response.data ?: throw Exception(response.message ?: "扣除配额失败")
        info.also { cache(it) }
    }

    /** Redeems a code for extra downloads (the settings' redeem dialog). */
    suspend fun redeemCode(code: String): Result<QuotaInfo> = call { token ->
        val response = api.redeemCode(token, RedeemCodeRequest(code))
        val info = response.data ?: throw Exception(response.message ?: "兑换失败")
        info.also { cache(it) }
    }

    private suspend fun <T> call(block: suspend (String) -> T): Result<T> = withContext(Dispatchers.IO) {
        val token = accountPrefs.getString("auth_token", null)
            ?: return@withContext Result.failure(Exception("未登录"))
        try {
            Result.success(block("Bearer $token"))
        } catch (e: HttpException) {
            val message = runCatching {
                JSONObject(e.response()?.errorBody()?.string().orEmpty()).optString("message")
            }.getOrNull()
            Result.failure(Exception(message?.ifBlank { null } ?: "HTTP ${e.code()}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun cache(info: QuotaInfo) {
        prefs.edit()
            .putInt(KEY_DAILY_FREE, info.dailyFree)
            .putInt(KEY_EXTRA, info.extra)
            .putInt(KEY_USED_TODAY, info.usedToday)
            .putInt(KEY_REMAINING, info.remaining)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "quota_prefs"
        private const val KEY_DAILY_FREE = "daily_free"
        private const val KEY_EXTRA = "extra"
        private const val KEY_USED_TODAY = "used_today"
        private const val KEY_REMAINING = "remaining"
    }
}
