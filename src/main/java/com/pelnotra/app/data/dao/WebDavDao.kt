package com.pelnotra.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.pelnotra.app.data.entity.WebDavConfig
import kotlinx.coroutines.flow.Flow

/**
 * WebDAV 配置数据访问对象
 */
@Dao
interface WebDavDao {

    /**
     * 插入 WebDAV 配置
     * @return 新插入配置的 ID
     */
    @Insert
    suspend fun insertConfig(config: WebDavConfig): Long

    /**
     * 更新 WebDAV 配置
     */
    @Update
    suspend fun updateConfig(config: WebDavConfig)

    /**
     * 删除 WebDAV 配置
     */
    @Delete
    suspend fun deleteConfig(config: WebDavConfig)

    /**
     * 根据 ID 删除配置
     */
    @Query("DELETE FROM webdav_configs WHERE id = :id")
    suspend fun deleteConfigById(id: Long)

    /**
     * 获取所有 WebDAV 配置
     */
    @Query("SELECT * FROM webdav_configs ORDER BY createdAt DESC")
    fun getAllConfigs(): Flow<List<WebDavConfig>>

    /**
     * 根据 ID 获取配置
     */
    @Query("SELECT * FROM webdav_configs WHERE id = :id")
    suspend fun getConfigById(id: Long): WebDavConfig?

    /**
     * 根据 ID 获取配置（Flow）
     */
    @Query("SELECT * FROM webdav_configs WHERE id = :id")
    fun getConfigByIdFlow(id: Long): Flow<WebDavConfig?>

    /**
     * 获取配置数量
     */
    @Query("SELECT COUNT(*) FROM webdav_configs")
    suspend fun getConfigCount(): Int

    /**
     * 更新最后连接时间
     */
    @Query("UPDATE webdav_configs SET lastConnectedAt = :timestamp WHERE id = :id")
    suspend fun updateLastConnected(id: Long, timestamp: Long = System.currentTimeMillis())

    /**
     * 检查服务器地址是否已存在
     */
    @Query("SELECT EXISTS(SELECT 1 FROM webdav_configs WHERE serverUrl = :url AND id != :excludeId)")
    suspend fun isServerUrlExists(url: String, excludeId: Long = 0): Boolean

    /**
     * 获取所有启用的配置
     */
    @Query("SELECT * FROM webdav_configs WHERE enabledInWork = 1")
    fun getEnabledConfigs(): Flow<List<WebDavConfig>>

    /**
     * 更新配置的 enabledInWork 状态
     */
    @Query("UPDATE webdav_configs SET enabledInWork = :enabled WHERE id = :id")
    suspend fun setEnabled(id: Long, enabled: Boolean)
}
