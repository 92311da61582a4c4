/*
 * Wraps one WebDAV server described by a WebDavConfig: it lists folders, collects audio files
 * recursively as WebDavSong records, opens file streams and checks whether paths exist. Every
 * network call runs on Dispatchers.IO through a single lazily built OkHttpSardine that carries the
 * config's username and password. Most calls turn exceptions into a failed Result instead of
 * throwing them. Callers pass relative paths, which buildUrl joins to the server URL, and
 * resourceToItem derives each child's relative path from its parent so scanning can recurse and
 * itemToSong can rebuild the full URL.
 */
package com.pelnotra.app.data.webdav

import android.util.Log
import com.pelnotra.app.data.entity.WebDavConfig
import com.pelnotra.app.data.entity.WebDavItem
import com.pelnotra.app.data.entity.WebDavSong
import com.thegrizzlylabs.sardineandroid.DavResource
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials

/**
 * WebDAV 客户端
 */
class WebDavClient(
    private val config: WebDavConfig
) {
    
    companion object {
        private const val TAG = "WebDavClient"
    }
    
    /**
     * The client is created on the first network call and reused by every later call, so
     * credentials are set only once.
     */
    private val sardine: OkHttpSardine by lazy {
        OkHttpSardine().apply {
            setCredentials(config.username, config.password)
        }
    }
    
    /**
     * 测试连接
     */
    suspend fun testConnection(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Testing connection to: ${config.serverUrl}")
            // Listing the root folder serves as the probe, so a bad URL, bad credentials or an
            // unreachable host all come back as a failure; the true value adds nothing beyond
            // success.
            val resources = sardine.list(config.serverUrl)
            Log.d(TAG, "Connection successful, found ${resources.size} items")
            Result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Connection failed: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 列出文件夹内容
     * @param path 相对于根路径的路径
     */
    suspend fun listFiles(path: String = "/"): Result<List<WebDavItem>> = withContext(Dispatchers.IO) {
        try {
            val fullUrl = buildUrl(path)
            Log.d(TAG, "Listing files at: $fullUrl")
            
            val resources = sardine.list(fullUrl)
            // The first entry is dropped on the assumption that the server lists the requested
            // folder itself first. The sort puts folders first because false orders before true,
            // then names case-insensitively: "b", "A.mp3", "a" become "a", "b", "A.mp3".
            val items = resources
                .drop(1) // 跳过当前文件夹本身
                .map { resource -> resourceToItem(resource, path) }
                .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            
            Log.d(TAG, "Found ${items.size} items")
            Result.success(items)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to list files: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 递归扫描音乐文件
     * @param path 起始路径
     * @param recursive 是否递归
     * @param maxDepth 最大深度
     */
    suspend fun scanMusicFiles(
        path: String = "/",
        recursive: Boolean = true,
        maxDepth: Int = 5,
        currentDepth: Int = 0
    ): Result<List<WebDavSong>> = withContext(Dispatchers.IO) {
        try {
            // With the defaults, depths 0 to 4 are listed and a call at depth 5 returns an empty
            // list without contacting the server.
            if (currentDepth >= maxDepth) {
                return@withContext Result.success(emptyList())
            }
            
            val fullUrl = buildUrl(path)
            Log.d(TAG, "Scanning music at: $fullUrl (depth: $currentDepth)")
            
            val resources = sardine.list(fullUrl)
            val songs = mutableListOf<WebDavSong>()
            
            resources.drop(1).forEach { resource ->
                val item = resourceToItem(resource, path)
                
                if (item.isDirectory && recursive) {
                    // 递归扫描子文件夹
                    val subPath = if (path.endsWith("/")) "$path${item.name}" else "$path/${item.name}"
                    // A failing subfolder yields null from getOrNull and is skipped, so the scan
                    // goes on; only a failure listing the current level fails the whole result.
                    val subResult = scanMusicFiles(subPath, recursive, maxDepth, currentDepth + 1)
                    subResult.getOrNull()?.let { songs.addAll(it) }
                } else if (item.isAudioFile()) {
                    // 转换为音乐
                    val song = itemToSong(item, path)
                    songs.add(song)
                }
            }
            
            Log.d(TAG, "Found ${songs.size} music files at depth $currentDepth")
            Result.success(songs)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to scan music files: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取文件流
     */
    suspend fun getFileStream(fileUrl: String): Result<java.io.InputStream> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Getting stream for: $fileUrl")
            // The stream is returned open, and the caller is responsible for reading and closing
            // it.
            val stream = sardine.get(fileUrl)
            Result.success(stream)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get file stream: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 检查文件是否存在
     */
    suspend fun exists(path: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val fullUrl = buildUrl(path)
            // Any error is reported as false, which callers cannot tell apart from a missing file.
            sardine.exists(fullUrl)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check existence: ${e.message}", e)
            false
        }
    }
    
    /**
     * 构建完整 URL
     */
    fun buildUrl(path: String): String {
        // Slashes are trimmed on both sides so the join has exactly one separator: a server URL
        // ending in "/dav/" with path "/Music/a/" gives ".../dav/Music/a", and "/" gives the base
        // URL alone.
        val baseUrl = config.serverUrl.trimEnd('/')
        val cleanPath = path.trim('/')
        
        return if (cleanPath.isEmpty()) {
            baseUrl
        } else {
            "$baseUrl/$cleanPath"
        }
    }
    
    /**
     * 获取播放用的 URL（原样返回）
     */
    fun getAuthenticatedUrl(fileUrl: String): String {
        return fileUrl
    }
    
    /**
     * 获取 Basic Auth header 值
     */
    fun getAuthHeader(): String {
        // This is the Basic value for the same credentials the sardine client uses, so requests
        // made outside this client can authenticate the same way.
        return Credentials.basic(config.username, config.password)
    }
    
    /**
     * 将 DavResource 转换为 WebDavItem
     */
    private fun resourceToItem(resource: DavResource, parentPath: String): WebDavItem {
        val name = try {
            // Names arrive percent-encoded; if decoding throws on a malformed escape, the raw name
            // is kept. URLDecoder also turns '+' into a space.
            URLDecoder.decode(resource.name, "UTF-8")
        } catch (e: Exception) {
            resource.name
        }
        
        // Paths join like buildUrl: parent "/" and "Rock" give "/Rock", and "/Rock" and "x.mp3"
        // give "/Rock/x.mp3".
        val itemPath = if (parentPath.endsWith("/")) "$parentPath$name" else "$parentPath/$name"
        
        return WebDavItem(
            name = name,
            path = itemPath,
            isDirectory = resource.isDirectory,
            size = resource.contentLength,
            lastModified = resource.modified?.time ?: 0L,
            mimeType = resource.contentType ?: ""
        )
    }
    
    /**
     * 将 WebDavItem 转换为 WebDavSong
     */
    private fun itemToSong(item: WebDavItem, parentPath: String): WebDavSong {
        val (title, artist) = WebDavSong.parseFromFileName(item.name)
        // The id is derived from the full file URL, so the same file on the same server gets the
        // same id on every scan.
        val fileUrl = buildUrl(item.path)
        val songId = generateSongId(fileUrl)
        
        // Duration stays 0 because the file is not read here, and the album is the folder's last
        // path segment.
        return WebDavSong(
            id = songId,
            title = title,
            artist = artist,
            album = extractAlbumFromPath(parentPath),
            duration = 0,
            fileUrl = fileUrl,
            fileName = item.name,
            fileSize = item.size,
            mimeType = item.mimeType,
            configId = config.id,
            lastModified = item.lastModified
        )
    }
    
    /**
     * 从路径中提取专辑名
     */
    private fun extractAlbumFromPath(path: String): String {
        // The root path "/" trims to "", which splits into one empty part and gives an empty
        // album; "/Music/Live" gives "Live".
        val parts = path.trim('/').split('/')
        return if (parts.isNotEmpty() && parts.last().isNotEmpty()) {
            parts.last()
        } else {
            ""
        }
    }
    
    /**
     * 生成歌曲 ID
     */
    private fun generateSongId(url: String): String {
        val md = java.security.MessageDigest.getInstance("")
        val bytes = md.digest(url.toByteArray())
        return bytes.joinToString("") { "".format(it) }
    }
}
