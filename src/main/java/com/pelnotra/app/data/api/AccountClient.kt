package com.pelnotra.app.data.api

import com.pelnotra.app.data.preferences.AppPreferences
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 账号服务器客户端: AccountApi (and PollApi) on Retrofit/Gson. Every request goes to the account
 * server that the setting AppPreferences.currentBackendServerUrl names at the time of the call.
 */
object AccountClient {

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val server = AppPreferences.currentBackendServerUrl.toHttpUrl()
            val url = chain.request().url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(AppPreferences.BACKEND_SERVER_URL + "/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
}
