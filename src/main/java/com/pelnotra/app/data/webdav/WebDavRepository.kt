/*
 * Manages WebDAV server configs through the DAO and keeps two in-memory maps per config id: one
 * for reusable clients and one for the song list from scanning the config's music folder. Saving
 * or deleting a config writes to the DAO first and then drops both map entries for that id, so the
 * next getClient or scanMusic rebuilds from the stored config. scanMusic loads the config, reuses
 * or creates a client, scans, and on success records the last-connected time. scanAllMusic runs
 * scanMusic over each currently enabled config and merges the results.
 */
package com.pelnotra.app.data.webdav

import android.util.Log
import com.pelnotra.app.data.dao.WebDavDao
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.entity.WebDavItem
import com.pelnotra.app.data.entity.WebDavSong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * WebDAV 仓库
 * 管理 WebDAV 配置和歌曲缓存
 */
class WebDavRepository(private val webDavDao: WebDavDao) {

    /**
     * Entries stay until saveConfig, a delete or clearCache removes them.
     */
    private val clientCache = mutableMapOf<Long, WebDavClient>()
    private val songCache = mutableMapOf<Long, List<WebDavSong>>()

    // ==================== 配置管理 ====================

    /**
     * 获取所有配置
     */
    val allConfigs: Flow<List<WebDavConfig>> = webDavDao.getAllConfigs()

    /**
     * 获取已启用的配置
     */
    val enabledConfigs: Flow<List<WebDavConfig>> = webDavDao.getEnabledConfigs()

    /**
     * 获取配置
     */
    suspend fun getConfig(id: Long): WebDavConfig? = webDavDao.getConfigById(id)

    /**
     * 获取配置（Flow）
     */
    fun getConfigFlow(id: Long): Flow<WebDavConfig?> = webDavDao.getConfigByIdFlow(id)

    /**
     * 保存配置
     */
    suspend fun saveConfig(config: WebDavConfig): Long {
        // A zero id marks an unsaved config, so insert returns the new id; otherwise the row is
        // updated and its own id kept. Example: a new config whose insert yields 7 clears cache
        // entry 7 and returns 7.
        val id = if (config.id == 0L) webDavDao.insertConfig(config) else config.id.also { webDavDao.updateConfig(config) }
        // 清除相关缓存
        clientCache.remove(if (config.id == 0L) id else config.id)
        // Dropping the songs as well makes the next root scan go to the server with the new
        // settings.
        songCache.remove(if (config.id == 0L) id else config.id)
        return id
    }

    /**
     * 删除配置
     */
    suspend fun deleteConfig(config: WebDavConfig) {
        webDavDao.deleteConfig(config)
        clientCache.remove(config.id)
        songCache.remove(config.id)
    }

    /**
     * 删除配置（通过ID）
     */
    suspend fun deleteConfigById(id: Long) {
        webDavDao.deleteConfigById(id)
        clientCache.remove(id)
        songCache.remove(id)
    }

    /**
     * 切换配置启用状态
     */
    suspend fun toggleEnabled(id: Long, enabled: Boolean) {
        // Only the stored flag changes; scanAllMusic sees it through enabledConfigs on its next
        // call.
        webDavDao.setEnabled(id, enabled)
    }

    // ==================== 连接和文件操作 ====================

    /**
     * 获取或创建客户端
     */
    suspend fun getClient(configId: Long): WebDavClient? {
        // On a miss the config is loaded; an unknown id returns null and nothing is cached.
        return clientCache[configId] ?: run {
            val config = webDavDao.getConfigById(configId) ?: return null
            WebDavClient(config).also { clientCache[configId] = it }
        }
    }

    /**
     * 获取客户端（配置对象）
     */
    fun getClient(config: WebDavConfig): WebDavClient {
        // Lookup is by id alone, so a cached client is returned even if this config object holds
        // different settings.
        return clientCache.getOrPut(config.id) { WebDavClient(config) }
    }

    /**
     * 测试连接
     */
    suspend fun testConnection(config: WebDavConfig): Result<Boolean> {
        // A new client each time, kept out of the cache, so settings that are not yet saved can be
        // tried.
        val client = WebDavClient(config)
        return client.testConnection()
    }

    /**
     * 测试连接（通过配置ID）
     */
    suspend fun testConnection(configId: Long): Result<Boolean> {
        val config = webDavDao.getConfigById(configId)
            ?: return Result.failure(Exception("配置不存在"))
        return testConnection(config)
    }

    /**
     * 列出文件
     */
    suspend fun listFiles(configId: Long, path: String = "/"): Result<List<WebDavItem>> {
        val client = getClient(configId) ?: return Result.failure(Exception("配置不存在"))
        // The last-connected time is written only when the listing succeeds.
        return client.listFiles(path).also {
            if (it.isSuccess) {
                webDavDao.updateLastConnected(configId)
            }
        }
    }

    /**
     * 扫描音乐文件
     */
    suspend fun scanMusic(configId: Long, path: String = "/", forceRefresh: Boolean = false): Result<List<WebDavSong>> {
        // 检查缓存
        if (!forceRefresh && path == "/" && songCache.containsKey(configId)) {
            // The song cache is keyed by config only, so it holds the scan of the config's own
            // music folder ("/"); any other path is scanned afresh.
            return Result.success(songCache[configId]!!)
        }

        val config = webDavDao.getConfigById(configId)
            ?: return Result.failure(Exception("配置不存在"))

        val client = getClient(config)
        // "/" stands for the config's own folder: with musicPath "/Music", a call with "/" scans
        // "/Music".
        val musicPath = if (path == "/") config.musicPath else path

        return client.scanMusicFiles(musicPath).also {
            if (it.isSuccess) {
                // Only root scans are stored, matching the cache check at the top.
                if (path == "/") songCache[configId] = it.getOrDefault(emptyList())
                webDavDao.updateLastConnected(configId)
            }
        }
    }

    /**
     * 扫描所有已启用配置的音乐
     */
    suspend fun scanAllMusic(forceRefresh: Boolean = false): List<WebDavSong> {
        val allSongs = mutableListOf<WebDavSong>()
        // first() takes a single snapshot of the enabled configs.
        val configs = enabledConfigs.first()

        for (config in configs) {
            // A failed Result is skipped without logging; the catch only logs thrown exceptions,
            // and the loop goes on to the other servers.
            try {
                val result = scanMusic(config.id, forceRefresh = forceRefresh)
                result.getOrNull()?.let { allSongs.addAll(it) }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to scan music from ${config.name}: ${e.message}")
            }
        }

        return allSongs
    }

    /**
     * 获取缓存的歌曲
     */
    fun getCachedSongs(configId: Long): List<WebDavSong>? = songCache[configId]

    /**
     * 获取所有缓存的歌曲
     */
    fun getAllCachedSongs(): List<WebDavSong> {
        // Holds only configs scanned at root since their entries were last cleared.
        return songCache.values.flatten()
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        clientCache.clear()
        songCache.clear()
    }

    /**
     * 清除指定配置的缓存
     */
    fun clearCache(configId: Long) {
        clientCache.remove(configId)
        songCache.remove(configId)
    }

    /**
     * 获取配置数量
     */
    suspend fun getConfigCount(): Int = webDavDao.getConfigCount()

    /**
     * 检查服务器地址是否存在
     */
    suspend fun isServerUrlExists(url: String, excludeId: Long = 0): Boolean {
        // excludeId lets an edited config skip its own row; the default 0 is the id of a config
        // not yet saved.
        return webDavDao.isServerUrlExists(url, excludeId)
    }

    companion object {
        private const val TAG = "WebDavRepository"
    }
}
