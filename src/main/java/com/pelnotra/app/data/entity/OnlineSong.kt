/*
 * Describes a song from an online source by id and platform, with optional direct URLs for cover,
 * lyrics and playback. Each URL getter returns its stored value when non-blank, otherwise builds a
 * query from the base URL given by ApiClient, and returns an empty string when that base URL is
 * blank, so callers must treat empty as unavailable.
 */
package com.pelnotra.app.data.entity

import com.pelnotra.app.data.api.ApiClient

/**
 * 在线歌曲实体类
 */
data class OnlineSong(
    val id: String,              // 歌曲ID
    val name: String,            // 歌名
    val artist: String,          // 歌手
    val album: String = "",      // 专辑
    val platform: String,        // 平台: netease, qq, kuwo, navidrome
    val picUrl: String = "",     // 封面URL
    val lrcUrl: String = "",     // 歌词URL
    val streamUrl: String = ""   // 播放地址
) {
    /**
     * 获取播放URL
     * 优先使用已获取的streamUrl，否则通过API获取
     */
    fun getPlayUrl(quality: String = ""): String {
        // 如果已有播放地址，直接返回
        if (streamUrl.isNotBlank()) {
            return streamUrl
        }
        // 否则通过API获取
        val baseUrl = ApiClient.getBaseUrl()
        // Without a base URL no absolute address can be built, so an empty string is returned
        // instead of a relative path.
        if (baseUrl.isBlank()) return ""
        return "${baseUrl}/api/?source=${platform}" + "" + "${id}&type=url&br=${quality}"
    }

    /**
     * 获取封面URL
     */
    fun getCoverUrl(): String {
        // 如果已有封面地址，直接返回
        if (picUrl.isNotBlank()) {
            return picUrl
        }
        // 否则通过API获取
        val baseUrl = ApiClient.getBaseUrl()
        if (baseUrl.isBlank()) return ""
        return "${baseUrl}/api/?source=${platform}" + "" + id + ""
    }

    /**
     * 获取歌词URL
     */
    fun getLyricUrl(): String {
        // 如果已有歌词地址，直接返回
        if (lrcUrl.isNotBlank()) {
            return lrcUrl
        }
        // 否则通过API获取
        val baseUrl = ApiClient.getBaseUrl()
        if (baseUrl.isBlank()) return ""
        return "${baseUrl}/api/?source=${platform}" + "" + id + ""
    }

    /**
     * 获取平台显示名称
     */
    fun getPlatformName(): String {
        // Any platform key not matched here is shown as the raw key itself.
        return when (platform) {
            "netease" -> ""
            "qq" -> ""
            "kuwo" -> ""
            "navidrome" -> "Navidrome"
            else -> platform
        }
    }
}
