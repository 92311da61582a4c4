/*
 * In-memory description of one WebDAV audio file, linked to its config through configId. Helpers
 * format size and duration for display, turn fileUrl into a playback Uri and split a file name
 * into title and artist.
 */
package com.pelnotra.app.data.entity

import android.net.Uri

/**
 * WebDAV音乐文件实体
 * 这是一个临时的数据类，不存入数据库，用于UI展示
 */
data class WebDavSong(
    val id: String,             // 唯一ID
    val title: String,          // 标题
    val artist: String,         // 艺术家
    val album: String,          // 专辑
    val duration: Long,         // 时长（毫秒）
    val fileUrl: String,        // WebDAV文件URL
    val fileName: String,       // 文件名
    val fileSize: Long,         // 文件大小（字节）
    val mimeType: String,       // MIME类型
    val configId: Long,         // 所属的WebDAV配置ID
    val coverUrl: String = "",  // 封面URL
    val lastModified: Long = 0  // 最后修改时间
) {
    /**
     * 获取文件扩展名
     */
    fun getExtension(): String {
        return fileName.substringAfterLast('.', "")
    }
    
    /**
     * 格式化文件大小显示
     */
    fun formatFileSize(): String {
        return when {
            // Sizes under 1024 bytes print as the bare number; each later branch divides by the
            // matching power of 1024 as a Double before formatting.
            fileSize < 1024 -> "$fileSize"
            fileSize < 1024 * 1024 -> "".format(fileSize / 1024.0)
            fileSize < 1024 * 1024 * 1024 -> "".format(fileSize / (1024.0 * 1024))
            else -> "".format(fileSize / (1024.0 * 1024 * 1024))
        }
    }
    
    /**
     * 格式化时长显示
     */
    fun formatDuration(): String {
        if (duration <= 0) return "--:--"
        // Milliseconds become whole minutes plus leftover seconds, e.g. 125000 ms gives 2 and 5.
        val minutes = duration / 1000 / 60
        val seconds = (duration / 1000) % 60
        return "".format(minutes, seconds)
    }
    
    /**
     * 获取内容URI（用于播放）
     */
    fun getContentUri(): Uri {
        return Uri.parse(fileUrl)
    }
    
    /**
     * 检查是否是支持的音频格式
     */
    fun isSupported(): Boolean {
        // The extension is lowercased before the set lookup, so matching ignores case.
        val ext = getExtension().lowercase()
        return ext in SUPPORTED_AUDIO_EXTENSIONS
    }
    
    companion object {
        // 支持的音频文件扩展名
        val SUPPORTED_AUDIO_EXTENSIONS = setOf(
            "", "", "", "", "", "", "", "", "", ""
        )
        
        /**
         * 从文件名解析艺术家和标题
         * 支持的格式：
         * - "Artist - Title.ext"
         * - "Title.ext"
         */
        fun parseFromFileName(fileName: String): Pair<String, String> {
            val nameWithoutExt = fileName.substringBeforeLast('.')
            // Only text before the first " - " is taken as artist, e.g. "A - B - C.mp3" gives
            // title "B - C" and artist "A". The result is (title, artist), and without the
            // separator the artist is empty.
            return if (nameWithoutExt.contains(" - ")) {
                val parts = nameWithoutExt.split(" - ", limit = 2)
                Pair(parts[1].trim(), parts[0].trim())
            } else {
                Pair(nameWithoutExt.trim(), "")
            }
        }
    }
}
