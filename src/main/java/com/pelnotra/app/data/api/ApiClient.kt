/*
 * Holds one shared OkHttp client and lazily builds a Retrofit TuneHubApi for whichever base URL
 * was set last. updateBaseUrl stores the normalized URL and drops the cached instance.
 * getTuneHubApi then rebuilds it on its next call, or returns null while the URL is blank.
 */
package com.pelnotra.app.data.api

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 第三方音源 API 客户端
 */
object ApiClient {
    
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BODY logs the headers and full request and response bodies of every call through this
        // client.
        level = HttpLoggingInterceptor.Level.BODY
    }
    
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    
    private var _tuneHubApi: TuneHubApi? = null
    private var currentBaseUrl: String = ""
    
    /**
     * 获取 API 实例
     * 如果未配置 API 地址，返回 null
     */
    fun getTuneHubApi(): TuneHubApi? {
        if (currentBaseUrl.isBlank()) {
            return null
        }
        // The cached instance is reused until updateBaseUrl clears it, and createApi stores each
        // new one.
        return _tuneHubApi ?: createApi(currentBaseUrl)
    }
    
    /**
     * 检查是否已配置 API 地址
     */
    fun isApiConfigured(): Boolean = currentBaseUrl.isNotBlank()
    
    /**
     * 更新 API 地址
     * 传入空字符串则禁用外部 API
     */
    fun updateBaseUrl(baseUrl: String) {
        // For example, "  x/api//  " is stored as "x/api". A blank input leaves an empty string,
        // which disables the API.
        val cleanUrl = baseUrl.trim().trimEnd('/')
        
        if (cleanUrl != currentBaseUrl) {
            currentBaseUrl = cleanUrl
            _tuneHubApi = null
            
            Log.d("ApiClient", "API Base URL changed to: ${cleanUrl.ifBlank { "(empty)" }}")
        }
    }
    
    /**
     * 获取当前 API 地址
     */
    fun getBaseUrl(): String = currentBaseUrl
    
    private fun createApi(baseUrl: String): TuneHubApi {
        // Retrofit requires the base URL to end with a slash, so exactly one is added back after
        // the trailing slashes are stripped.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl.trimEnd('/') + "/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        
        return retrofit.create(TuneHubApi::class.java).also {
            _tuneHubApi = it
        }
    }
}
