/*
 * Holds the floating-lyrics window settings as an immutable value with defaults, plus the preset
 * font sizes and colour choices offered for them.
 */
package com.pelnotra.app.data.entity

/**
 * 浮动歌词配置
 */
data class FloatingLyricsConfig(
    val enabled: Boolean = false,           // 是否启用
    val doubleLine: Boolean = false,        // 双行显示模式
    val fontSize: Int = 16,                 // 字体大小
    val textColor: Long = 0xFFFFFFFF,       // 字体颜色 (ARGB)
    val backgroundColor: Long = 0xCC000000, // 背景颜色 (ARGB)
    val locked: Boolean = false,            // 锁定位置
    val positionX: Int = 0,                 // X 位置
    val positionY: Int = 100                // Y 位置
) {
    companion object {
        /**
         * Colours are ARGB packed in a Long, with alpha in the top byte, so 0xCC gives 204/255,
         * about 80% opaque. The explicit L on the last preset keeps every pair typed as Long.
         */
        val DEFAULT = FloatingLyricsConfig()

        // 字体大小选项
        val FONT_SIZES = listOf(12, 14, 16, 18, 20, 24)

        // 背景颜色预设 - (颜色值, 名称)
        val BACKGROUND_COLORS = listOf(
            0xCC000000 to "黑色",
            0xCC1C1C1E to "深灰",
            0xCC2C2C2E to "灰色",
            0x80000000 to "半透明黑",
            0x00000000L to "透明"
        )

        // 字体颜色预设 - (颜色值, 名称)
        val TEXT_COLORS = listOf(
            0xFFFFFFFF to "白色",
            0xFFFF2D55 to "红色",
            0xFF30D158 to "绿色",
            0xFF0A84FF to "蓝色",
            0xFFFFD60A to "黄色",
            0xFFBF5AF2 to "紫色"
        )
    }
}
