package com.pelnotra.app

import android.content.Context
import com.pelnotra.app.data.database.MusicDatabase
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.stubs.AccountServer
import com.pelnotra.stubs.ConfigServer
import com.pelnotra.stubs.MusicApiServer

/**
 * Test helper: starts the account, music-API and config stand-ins and points the app's settings at
 * them before the app starts (so nothing reaches the hosts the code names). [stop] also forgets the
 * app's database singleton, which would otherwise outlive the test's Application.
 */
class TestServers private constructor(context: Context) {
    val account = AccountServer().apply { start() }
    val music = MusicApiServer().apply { start() }
    val config = ConfigServer(musicApiBaseUrl = music.url).apply { start() }

    init {
        AppPreferences(context).apply {
            setBackendServerUrl(account.url)
            setConfigUrl(config.url + "/api/app/config")
            setApiBaseUrl(music.url)
        }
    }

    fun stop() {
        listOf(account, music, config).forEach { it.stop() }
        MusicDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
            (field.get(null) as MusicDatabase?)?.close()
            field.set(null, null)
        }
    }

    companion object {
        fun start(context: Context) = TestServers(context)
    }
}
