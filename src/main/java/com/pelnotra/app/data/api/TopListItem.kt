package com.pelnotra.app.data.api

/**
 * 排行榜
 */
data class TopListItem(
    val id: String,
    val name: String,
    val sourceId: String? = null,
    val updateFrequency: String? = null,
    val pub: String? = null,
    val category: String? = null
)
