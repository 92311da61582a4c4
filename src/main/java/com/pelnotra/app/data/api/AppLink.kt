package com.pelnotra.app.data.api

/**
 * 应用内链接数据类
 */
data class AppLink(
    val id: Int,
    val title: String,
    val subtitle: String?,
    val url: String,
    val icon: String = "link",
    val sortOrder: Int = 0
)
