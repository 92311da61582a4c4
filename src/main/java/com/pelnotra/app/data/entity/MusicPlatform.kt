/*
 * Lists the supported music platforms, each with a string id and a short display label.
 */
package com.pelnotra.app.data.entity

/**
 * 音乐平台枚举
 */
enum class MusicPlatform(val id: String, val displayName: String) {
    NETEASE("netease", "红"),
    KUWO("kuwo", "橙"),
    QQ("qq", "绿")
}
