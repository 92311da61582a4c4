/*
 * Room row holding one Navidrome server's connection settings. An id of 0 lets Room assign a key
 * on insert, lastConnected is stored in column lastConnectedAt, and createdAt is stamped when the
 * object is built.
 */
package com.pelnotra.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "navidrome_configs")
data class NavidromeConfig(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,               // 服务器名称
    val serverUrl: String,          // 服务器地址
    val username: String,           // 用户名
    val password: String,           // 密码
    val isEnabled: Boolean = true,  // 是否启用
    @ColumnInfo(name = "lastConnectedAt")
    val lastConnected: Long = 0,    // 最后连接时间
    val createdAt: Long = System.currentTimeMillis()
)
