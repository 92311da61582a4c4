package com.pelnotra.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * WebDAV连接配置实体
 */
@Entity(tableName = "webdav_configs")
data class WebDavConfig(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,           // 配置名称，方便用户区分
    val serverUrl: String,      // WebDAV服务器地址
    val username: String,       // 用户名
    val password: String,       // 密码
    val musicPath: String = "/", // 音乐文件夹路径，默认为根目录
    @ColumnInfo(name = "enabledInWork")
    val isEnabled: Boolean = true, // 是否启用
    @ColumnInfo(name = "lastConnectedAt")
    val lastConnected: Long = 0L,  // 最后连接时间
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * 获取完整的音乐文件夹URL
     */
    fun getFullMusicUrl(): String {
        val baseUrl = serverUrl.trimEnd(*charArrayOf())
        val path = musicPath.trim(*charArrayOf())
        return if (path.isEmpty()) baseUrl else "$baseUrl/$path"
    }
    
    /**
     * 获取显示名称
     */
    fun getDisplayName(): String {
        return name.ifEmpty { serverUrl }
    }
}
