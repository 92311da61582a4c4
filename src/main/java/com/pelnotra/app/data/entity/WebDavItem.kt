/*
 * In-memory entry of a WebDAV directory listing that is never stored in the database; it decides
 * whether the entry is audio by checking its extension against WebDavSong's shared extension set.
 */
package com.pelnotra.app.data.entity

/**
 * WebDAV文件夹/文件项目的临时数据类（不存入数据库）
 * 用于UI展示WebDAV目录内容
 */
data class WebDavItem(
    val name: String,           // 文件/文件夹名称
    val path: String,           // 完整路径
    val isDirectory: Boolean,   // 是否是文件夹
    val size: Long = 0,         // 文件大小（字节）
    val lastModified: Long = 0, // 最后修改时间
    val mimeType: String = ""   // MIME类型
) {
    /**
     * 是否是支持的音频文件
     */
    fun isAudioFile(): Boolean {
        if (isDirectory) return false
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in WebDavSong.SUPPORTED_AUDIO_EXTENSIONS
    }
}
