package com.pelnotra.app.data.api

/**
 * WebDAV 配置备份数据类
 */
data class WebDavConfigBackup(
    val name: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val rootPath: String
)
